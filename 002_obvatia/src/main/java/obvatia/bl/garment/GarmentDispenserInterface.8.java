package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds one fixed-width export file per customer from the pending garment dispenser transactions.
 * It marks each written transaction as exported and commits all database changes once, after every
 * customer has been processed. Prototype scope gives each use a fresh instance, so the session and
 * the counters are not shared between runs.
 */
@Service
@Scope( "prototype" )
public class GarmentDispenserInterface implements MethodObject
{
	/**
	 * The session is taken when the instance is created. Its locale is used to resolve the
	 * exported status ID.
	 */
	private Session session = AppServer.getCurrentSession();
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueItem pdUniqueItem;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerFunction pdWearerFunction;
	private IPDRaggedItem pdRaggedItem;
	ABSResourceBundle res;

	/**
	 * Exports the new garment dispenser transactions to the KR file in Fix File Format
	 * (Create External Interface)
	 * @param log
	 * @param plantprocess
	 * @throws ServerArchipelException 
	 */
	public void exportToKRGarmentDispenser( ScheduledProcessLogFile log, PlantProcess plantprocess ) throws ServerArchipelException
	{
		Status statusExported = new Status( AppServer.getInstance().getStatusID( "GD", "20", session.getLocale() ) );
		String errorMsg = null;
		String dirLocation = null;
		long nrTransExportedAll = 0, nrTransAll = 0, nrErrorsAll = 0;
		try
		{
			boolean exportSecondary = false;
			// "-1" means no fixed code is configured. In that case the looked-up dispenser number
			// is written in the 400 record instead.
			String ssGarmentDispenserFixCode = "-1";
			try
			{
				// errorMsg is set before each setting is read, so the catch logs the name of the
				// setting that failed. A failure reading GARMENTSDISPENSERFIXCODE is reported
				// under the EXPORTSECONDARYIDCODE message.
				errorMsg = res.getString( " proxyPL_Message6" ) + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString( "msgnot_defined_" );
				dirLocation = AppServer.getInstance().getStringSettingValue( plantprocess.getPlant(), "PATHFORTRANSFERGDINFO" );
				errorMsg = res.getString( " proxyPL_Message6" ) + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString( "msgnot_defined_" );
				exportSecondary = AppServer.getInstance().getBooleanSettingValue( plantprocess.getPlant(), "EXPORTSECONDARYIDCODE" );
				ssGarmentDispenserFixCode = AppServer.getInstance().getStringSettingValue( plantprocess.getPlant(), "GARMENTSDISPENSERFIXCODE" );
			}
			catch( Exception e )
			{
				log.addMessageLinePlusNewLine( errorMsg, 3 );
				ExceptionHandlerServer.handle( e );
				return; //function just ends
			}

			java.util.Date now = new Date( System.currentTimeMillis() );
			ArrayList customers = this.pdCustomerGarmentDispenser.getCustomersToExport( plantprocess.getPlant().getID(), 2, 2 );
			if( customers == null || customers.size() == 0 )
			{
				return;
			}

			for( Iterator it = customers.iterator(); it.hasNext(); )
			{
				ArrayList gdNATransactions = new ArrayList();
				Customer customer = (Customer)it.next();
				log.addMessageLinePlusNewLine( res.getString( "Customer" ) + " " + customer.getNumber() + " " + res.getString( "msgInterfaceKR" ) );

				// Customers whose active date is still in the future get no file and no status
				// changes.
				if( ABSUtil.compareSQLDates( customer.getDateActive(), now ) > 0 )
				{
					log.addMessageLinePlusNewLine( "\t" + res.getString( "msgNoExportInterfaceDate" ) + " " + customer.getDateActive() );
					continue;
				}

				//Mark unknown unique items as in stock or dump as rags
				if( !"SMG".equals( AppServer.getInstance().getDatabaseCode() ) )//no uniqueitems in SMG
				{
					ArrayList uiRecall = this.pdUniqueItem.getNonPoolItemsForRecall( customer.getID() );
					if( uiRecall != null && uiRecall.size() > 0 )
					{
						for( Iterator ui_it = uiRecall.iterator(); ui_it.hasNext(); )
						{
							UniqueItemNonPool ui = (UniqueItemNonPool)ui_it.next();
							this.pdWearerEmployment.createGDTransactionForReturnToStockOrRag( ui.getBusinessUnit(), ui.getWearerEmployment(), ui, ui.getSizeDefinition(), null, false );
						}
					}
				}

				ArrayList transactions = this.pdGDTransaction.getCollectionToExport( customer.getID(), 2 );
				if( transactions == null || transactions.size() == 0 )
				{
					log.addMessageLinePlusNewLine( "\t" + res.getString( "There_are_no2" ) );
				}
				// The total counts every fetched transaction, including type 90 and filtered
				// lines.
				nrTransAll += transactions.size();
				// The target folder is dirLocation/customerNumber/DOWNLOAD and is created on
				// demand.
				String customerPath = dirLocation + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
				File dir = new File( customerPath );
				boolean folderCreated = false;
				if( !dir.isDirectory() )
				{
					folderCreated = dir.mkdirs();
					if( !folderCreated )
					{
						// This is not an IOException or ServerArchipelException, so it escapes the
						// per-customer catch and rolls back the whole run.
						throw new Exception( "Failed to create file!" );
					}
				}

				customerPath = dir.getPath();
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser( customer.getID() );
				this.pdCustomerGarmentDispenser.loadInfo( cgd );
				String fileNameKR = this.getKRFileName( cgd.isEnhanced() );
				String fileName = customerPath + File.separatorChar + fileNameKR;
				File tempKRFile = null;
				if( cgd.isEnhanced() )
				{
					// The prefix keeps the dot. For example, "X.dat" gives the prefix "X.", so the
					// temporary file reads like "X.<random>.tmp". File.createTempFile rejects
					// prefixes shorter than three characters.
					tempKRFile = File.createTempFile( fileNameKR.substring( 0, fileNameKR.indexOf( ".dat" ) + 1 ), ".tmp", dir );
				}
				else
				{
					tempKRFile = File.createTempFile( fileNameKR.substring( 0, fileNameKR.indexOf( ".TXT" ) + 1 ), ".TMP", dir );
				}
				BufferedWriter file = null;
				try
				{
					Charset asciiCharset = getAsciiCharset();
					try
					{
						file = new BufferedWriter( new FileEncodingWriter( tempKRFile, asciiCharset ) );
					}
					catch( Exception ex )
					{
						log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message301" ) + " " + fileName + " " + ex.getMessage() );
						ExceptionHandlerServer.handle( ex );
						// Because the writer is still null, the finally block skips the close and
						// rename and the empty temporary file is left behind. Counters and status
						// updates for this customer are skipped.
						continue;
					}
					String fieldValue = "";
					//write header
					fieldValue = "000";
					file.write( fieldValue );
					file.write( "  " );
					fieldValue = fileNameKR;
					fieldValue = ABSUtil.rightPad( fieldValue, 40, ' ' );
					file.write( fieldValue );
					file.write( "  " );
					Calendar cal = Calendar.getInstance();
					// The header is "000", two spaces, the file name padded to 40, two spaces,
					// then the current local date and time with each part passed through
					// fill2chars, then CRLF.
					file.write( ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.YEAR ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.HOUR_OF_DAY ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.MINUTE ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.SECOND ) ) ) );
					file.write( "\r\n" );
					//write transactions
					ArrayList<Integer> transactionsExcludedFromExportToGD = new ArrayList<Integer>();
					if( !cgd.isExportToGD() )
					{
						transactionsExcludedFromExportToGD.add( 11 );
						transactionsExcludedFromExportToGD.add( 10 );
						transactionsExcludedFromExportToGD.add( 14 );
						transactionsExcludedFromExportToGD.add( 13 );
						transactionsExcludedFromExportToGD.add( 12 );
					}
					// Types 50 to 52 need both the export-to-GD flag and the enhanced format.
					// Types 10 to 14 need only the flag.
					if( !cgd.isExportToGD() || !cgd.isEnhanced() )
					{
						transactionsExcludedFromExportToGD.add( 51 );
						transactionsExcludedFromExportToGD.add( 50 );
						transactionsExcludedFromExportToGD.add( 52 );
					}

					GDTransaction gdTrans = null;
					long dispenserNumber;
					long nrTransExported = 0, nrErrors = 0;
					WearerFunction wearerFunction = null;
					UniqueItem ui = null;
					RaggedItem rag = null;
					String secondaryID = "";
					long wfID = -1;
					Calendar wearerCal = Calendar.getInstance();
					long prevWearerNr = -1;
					String prdCode = "", sizeCode = "";
					for( Iterator it1 = transactions.iterator(); it1.hasNext(); )
					{
						gdTrans = (GDTransaction)it1.next();

						// transactions that are not allowed are only marked as exported afterwards
						if( gdTrans.getGdTransactionType() == 90 )
						{
							// Type 90 lines are never written. Their IDs are marked exported in
							// one call after the file is finished, and they are not counted as
							// exported.
							gdNATransactions.add( Long.valueOf( gdTrans.getID() ) );
							continue;
						}

						// The wearer is logged only when it changes, which groups consecutive
						// transactions of the same wearer under one log line.
						if( prevWearerNr != gdTrans.getWearerNumber() )
						{
							log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message71" ) + " " + gdTrans.getWearerNumber() );
							prevWearerNr = gdTrans.getWearerNumber();
						}
						// if configuration is set not to export the garments PP,PE,PA and credit - skip those transactions
						if( cgd.isExportToGD() || cgd.isEnhanced() || transactionsExcludedFromExportToGD == null || !transactionsExcludedFromExportToGD.contains( Integer.valueOf( gdTrans.getGdTransactionType() ) ) )
						{
							switch( gdTrans.getGdTransactionType() )
							{
						        // Record 400 is wearer number or admin number (12), card (24),
						        // name (40), first name (20), customer (12), department (12),
						        // distribution point or cost center (12), date active and date
						        // inactive (8 each), dispenser (2), credit (2), function (6).
						        case 10:
						        case 11:
						        case 14:
							        dispenserNumber = 0;
							        if( gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals( "" ) )
							        {
								        try
								        {
									        dispenserNumber = HelperService.getIDByCode( "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf( customer.getID() ), "CODE", gdTrans.getGarmentDispenserCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_garment_dispenser" ) + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
							        }

							        //WR,CustomerNr,DepartmentNr,CostCenterCode,DateActive,DateLeave,Garment cabinet,
							        //Credit,userprofileFunction(WearerFunction)_code
							        fieldValue = "400";
							        file.write( fieldValue );
							        // A UseWearerIDField of 0 selects the wearer number; any other
							        // value selects the admin number. The same rule is used in
							        // records 400, 401, 500, 600 and 601.
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getCardNumber() != null && !gdTrans.getCardNumber().equals( "" ) )
							        {
								        fieldValue = gdTrans.getCardNumber();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 24, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getWearerName() != null && !gdTrans.getWearerName().equals( "" ) )
							        {
								        fieldValue = gdTrans.getWearerName();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 40, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getWearerFirstName() != null && !gdTrans.getWearerFirstName().equals( "" ) )
							        {
								        fieldValue = gdTrans.getWearerFirstName();
							        }
							        if( fieldValue.length() > 20 )
							        {
								        fieldValue = fieldValue.substring( 0, 20 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 20, ' ' ) );

							        fieldValue = String.valueOf( customer.getNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        fieldValue = String.valueOf( gdTrans.getDepartmentNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        if( cgd.isEnhanced() )
							        {
								        fieldValue = String.valueOf( this.pdWearerEmployment.getDistributionPointNumberForExportToGD( customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber() ) );
							        }
							        else
							        {
								        fieldValue = this.pdWearerEmployment.getCostCenterCodeForInitialUpload( customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber() ).trim();
							        }
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
					
							        // A missing date is written as eight blanks so the following
							        // fields keep their positions.
							        if( gdTrans.getWearerDateActive() != null )
							        {
								        wearerCal.setTime( gdTrans.getWearerDateActive() );
								        file.write( String.valueOf( wearerCal.get( Calendar.YEAR ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.DAY_OF_MONTH ) ) ) );
							        }
							        else
							        {
								        file.write( ABSUtil.rightPad( " ", 8, ' ' ) );
							        }
							        if( gdTrans.getWearerDateInactive() != null )
							        {
								        wearerCal.setTime( gdTrans.getWearerDateInactive() );
								        file.write( String.valueOf( wearerCal.get( Calendar.YEAR ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.DAY_OF_MONTH ) ) ) );
							        }
							        else
							        {
								        file.write( ABSUtil.rightPad( " ", 8, ' ' ) );
							        }
							        if( !ssGarmentDispenserFixCode.equals( "-1" ) )
							        {
								        fieldValue = String.valueOf( ssGarmentDispenserFixCode );
							        }
							        else
							        {
								        fieldValue = String.valueOf( dispenserNumber ).trim();
							        }
							        // The field is two characters, so a longer value is cut to its
							        // first two characters. For example, dispenser number 123 is
							        // written as "12".
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message702" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
					
							        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message713" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
					
							        fieldValue = "";
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        fieldValue = gdTrans.getFunctionCode();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 6, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 12:
						        case 13:
							        //Add deleted wearer (de-activated wearer == Del WR for(All Functions)
							        fieldValue = "401";
							        file.write( fieldValue );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 20:
							        //Add WR to map PD to Item
							        ui = null;
							        rag = null;
							        if( gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals( "" ) )
							        {
								        try
								        {
									        ui = this.pdUniqueItem.getUniqueItemByIDCode( gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID() );
								        }
								        catch( Exception e )
								        {
									        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem( gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID() );
									        if( rag == null && exportSecondary )
									        {
										        log.addMessageLinePlusNewLine( "\t" + res.getString( "UniqueItem_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
										        nrErrors++;
										        continue;
									        }
								        }
							        }
							        secondaryID = "";
							        if( gdTrans.getSecondaryID() != null && !gdTrans.getSecondaryID().equals( "" ) )
							        {
								        secondaryID = gdTrans.getSecondaryID();
							        }
							        if( exportSecondary && ui != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( ui.getSecondaryID() == null ) || ui.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // For type 20, the item's secondary ID replaces one given
								        // on the transaction. Types 21 to 23 keep the
								        // transaction's value and only fall back to the item's.
								        secondaryID = ui.getSecondaryID();
							        }
					
							        if( exportSecondary && rag != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( rag.getSecondaryID() == null ) || rag.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        secondaryID = rag.getSecondaryID();
							        }
							        //Determine the garment dispenser number
							        dispenserNumber = 0;
							        if( gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals( "" ) )
							        {
								        try
								        {
									        dispenserNumber = HelperService.getIDByCode( "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf( customer.getID() ),  "CODE", gdTrans.getGarmentDispenserCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_garment_dispenser" ) + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
							        }
							        //Add manual the item (PP transaction)
							        fieldValue = "500";
							        file.write( fieldValue );
							        fieldValue = "";
							        // The first 24-character field carries the primary ID, or the
							        // secondary ID when secondary export is on. An ID longer than
							        // 24 characters is cut without padding, which still fills
							        // exactly 24.
							        if( !exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        else
							        {
								        if( secondaryID == null )
								        {
									        secondaryID = "";
								        }
								        if( secondaryID.length() > 24 )
								        {
									        fieldValue = secondaryID.substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message94" ) + " " + secondaryID + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( secondaryID, 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        // The second 24-character field stays blank unless secondary
							        // IDs are exported; in that case it carries the primary ID.
							        fieldValue = ABSUtil.rightPad( " ", 24, ' ' );
							        if( exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        // For a pool dummy the wearer field is written as 12 blanks.
							        if( gdTrans.isDummyForPool() != null && gdTrans.isDummyForPool().booleanValue() )//yes, it is dummy for pool, no wearer should be sent
							        {
								        fieldValue = "";
							        }
							        else
							        {
								        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
								        if( fieldValue.length() > 12 )
								        {
									        fieldValue = fieldValue.substring( 0, 12 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
								        }
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = String.valueOf( customer.getNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        fieldValue = String.valueOf( dispenserNumber ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message702" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 21:
						        case 22:
						        case 23:
							        //Add WR - Delete item from user (decrease credit approach, same allowance) or delete from corp.
							        ui = null;
							        rag = null;
							        if( gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals( "" ) )
							        {
								        try
								        {
									        ui = this.pdUniqueItem.getUniqueItemByIDCode( gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID() );
								        }
								        catch( Exception e )
								        {
									        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem( gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID() );
									        if( rag == null && exportSecondary )
									        {
										        log.addMessageLinePlusNewLine( "\t" + res.getString( "UniqueItem_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
										        nrErrors++;
										        continue;
									        }
								        }
							        }
							        secondaryID = "";
							        if( gdTrans.getSecondaryID() != null && !gdTrans.getSecondaryID().equals( "" ) )
							        {
								        secondaryID = gdTrans.getSecondaryID();
							        }
							        if( exportSecondary && ui != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( ui.getSecondaryID() == null ) || ui.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // The transaction's own secondary ID wins here; the item's
								        // is only a fallback.
								        if( secondaryID == null || secondaryID.equals( "" ) )
								        {
									        secondaryID = ui.getSecondaryID();
								        }
							        }
							        if( exportSecondary && rag != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( rag.getSecondaryID() == null ) || rag.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        secondaryID = rag.getSecondaryID();
							        }
							        file.write( "501" );
							        fieldValue = "";
							        if( !exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        else
							        {
								        if( secondaryID == null )
								        {
									        secondaryID = "";
								        }
								        if( secondaryID.length() > 24 )
								        {
									        fieldValue = secondaryID.substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message94" ) + " " + secondaryID + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( secondaryID, 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        file.write( "\r\n" );
							        break;
						        case 30:
						        case 31:
							        // A missing product code is counted as an error and the
							        // transaction is not marked exported. Note that the "break"
							        // sits inside the if.
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        //Add WR - new PD
								        file.write( "100" );
								        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
								        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        fieldValue = this.pdProductListPerCustomer.getPLPCDescriptionForInitialUpload( customer.getID(), gdTrans.getProductCode(), gdTrans.getSizeCode() );
								        file.write( ABSUtil.rightPad( fieldValue, 30, ' ' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 32:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        //DEL WR
								        file.write( "101" );
								        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
								        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 33:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        // Records 300 and 301 need both a product code and a size
								        // code. A missing size is logged with its own message.
								        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
								        {
									        //new PD-SIZE
									        file.write( "300" );
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
									        sizeCode = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
									        file.write( ABSUtil.rightPad( sizeCode, 12, ' ' ) );
									        file.write( "\r\n" );
									        break;
								        }
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message720" ) + " " + res.getString( "Line_not_exported" ) );
								        nrErrors++;
								        continue;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 34:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
								        {
									        file.write( "301" );
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
									        sizeCode = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
									        file.write( ABSUtil.rightPad( sizeCode, 12, ' ' ) );
									        file.write( "\r\n" );
									        break;
								        }
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message720" ) + " " + res.getString( "Line_not_exported" ) );
								        nrErrors++;
								        continue;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 40:
						        case 41:
							        //Add WR
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        wearerFunction = null;
								        wfID = -1;
								        try
								        {
									        wfID = HelperService.getIDByCode( "WEARERFUNCTION","WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf( customer.getID() ), "CODE", gdTrans.getFunctionCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_wearerfunction" ) + " " + gdTrans.getFunctionCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // Both the code lookup and loading the function details
								        // must succeed. Otherwise the line is skipped as an error.
								        wearerFunction = new WearerFunction( wfID );
								        try
								        {
									        this.pdWearerFunction.loadInfo( wearerFunction );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_wearerfunction" ) + " " + gdTrans.getFunctionCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        file.write( "200" );
								        file.write( ABSUtil.rightPad( gdTrans.getFunctionCode(), 6, ' ' ) );
								        file.write( ABSUtil.rightPad( wearerFunction.getDescription(), 30, ' ' ) );
								        // A literal "0" always sits between the description and
								        // the product code.
								        file.write( "0" );
								        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
								        {
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        }
								        else
								        {
									        file.write( ABSUtil.rightPad( " ", 12, ' ' ) );
								        }
								        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
								        if( fieldValue.length() > 2 )
								        {
									        fieldValue = fieldValue.substring( 0, 2 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "credit" ) + " " + res.getString( " proxyPL_Message86" ) );
								        }
								        // Here the credit is zero-filled on the left, so 5 becomes
								        // "05". Records 400 and 600 pad the credit with spaces
								        // instead.
								        file.write( ABSUtil.LeftPad( fieldValue, 2, '0' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message719" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 42:
							        //Delete WRFUNCTION
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        file.write( "201" );
								        file.write( ABSUtil.rightPad( gdTrans.getFunctionCode(), 6, ' ' ) );
					
								        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
								        {
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        }
								        else
								        {
									        file.write( ABSUtil.rightPad( " ", 12, ' ' ) );
								        }
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message719" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 50:
						        case 51:
							        //Add WR - item coming from end of washing program
							        file.write( "600" );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "credit" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
							        fieldValue = String.valueOf( gdTrans.getChangesPerWeek() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message716" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.LeftPad( fieldValue, 2, '0' ) );
							        if( gdTrans.isPersonalizedItem() )
							        {
								        fieldValue = "1";
							        }
							        else
							        {
								        fieldValue = "0";
							        }
							        // A pool dummy always sends "0", even when the item is
							        // personalized.
							        if( gdTrans.isDummyForPool()!= null && gdTrans.isDummyForPool().booleanValue() )
							        {
								        fieldValue = "0";
							        }
							        file.write( fieldValue );
							        file.write( "\r\n" );
							        break;
						        case 52:
							        file.write( "601" );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        // Unknown types are skipped without being counted or marked
						        // exported.
						        default:
							        continue;
							}
							nrTransExported++;
						}
						try
						{
							// This is reached for every transaction that did not hit a "continue",
							// including those filtered out by the exclusion check above. Filtered
							// transactions are therefore marked exported without a line being
							// written. Transactions that hit a "continue" because of a lookup or
							// validation error keep their status and come back in the next run.
							gdTrans.setStatus(statusExported);
							this.pdGDTransaction.store(gdTrans); //update status to exported
						}
						catch( Exception e1 )
						{
							log.addMessageLinePlusNewLine( res.getString( "msgErrorChangingStatus" ) + " : " + gdTrans );
							nrErrors++;
						}
					}
					//write transactions in enhanced format
					nrTransExported = nrTransExported + this.exportTransactionsForEnhancedInterface( log, customer, file, cgd );

					fieldValue = "999";
					file.write( fieldValue );
					file.write( "\r\n" );
					log.addMessageLinePlusNewLine( "Export " + fileNameKR );
					log.addMessageLinePlusNewLine( ">" + nrTransExported + res.getString( "transactions_exported" ) + " " + nrErrors + " " + res.getString( "errors_encountered_" ) );
					log.addMessageLinePlusNewLine( "" );
					log.addMessageLinePlusNewLine( res.getString( "msgExport_files_for_customer" ) + " " + customer.getNumber() + " " + res.getString( "msgcreated_succesfully_in" ) + " " + fileName );
					log.addMessageLinePlusNewLine( "" );
					// This runs only after the trailer is written, so a failure while writing
					// leaves the type 90 lines pending as well.
					if( gdNATransactions!=null && gdNATransactions.size()!=0 )
					{
						this.pdGDTransaction.setNAGDTransactionsExported( customer.getID(), gdNATransactions, 2 );
					}
					cgd.setLastExport( new Date( System.currentTimeMillis() ) );
					cgd.setNumberTransExported( (int)nrTransExported );
					// This counts every fetched transaction that was not written, including type
					// 90 lines and filtered lines. It is not the same as nrErrors. For example, 10
					// fetched with 7 written stores 3.
					cgd.setNumberErrors( (int)(transactions.size() - nrTransExported) );
					this.pdCustomerGarmentDispenser.store( cgd );
					nrTransExportedAll += nrTransExported;
					nrErrorsAll += nrErrors;
				}
				catch( IOException | ServerArchipelException e )
				{
					ExceptionHandlerServer.handleWithLogOnly( e, res.getString( " proxyPL_Message87" ) + ABSUtil.getPrintStackTrace( 0, -1 ) );
					log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message87" ) + " " + e.getMessage() );
				}				
				finally
				{
					if( file != null )
					{
						try
						{
							file.flush();
							file.close();
							File fileKR = new File( fileName );
							boolean isFileRenamed = false;
							// The file is built under a temporary name and only takes its final
							// name here, so a reader polling the DOWNLOAD folder never sees a
							// half-written file under the final name. If the rename fails, only a
							// log line is written and the temporary file remains.
							isFileRenamed = tempKRFile.renameTo( fileKR );
							if( !isFileRenamed )
							{
								log.addMessageLinePlusNewLine( res.getString( "fileNotRenamed" ) + " " + tempKRFile + "\r\n" );
							}
						}
						catch( Exception e )
						{
							log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message871" ) + "..." + " " + res.getString( "proxyPL_Message200" ) + " " + fileNameKR + "\t" + e.getMessage() + "\r\n" + res.getString( "msgFailedExportGD" ) );
							// A failure while closing or renaming any customer's file resets the
							// exported total for the whole run. With errors present, that makes
							// the final check throw.
							nrTransExportedAll = 0;
							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// This is the only commit, and it runs after all customers. If any exception reaches
			// the outer catch, every customer's status updates are rolled back, but files already
			// renamed stay on disk.
			Transaction.commit();
		}
		catch( Exception e )
		{
			Transaction.rollback();
			try
			{
				log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message87" ) + " " + e.getMessage() );
			}
			catch( ServerArchipelException ignored )
			{
			}
			ExceptionHandlerServer.handle( e );
			return;  //function just ends
		}
		
		// The process fails only when there was work, nothing at all was exported, and errors
		// occurred. Partial success just sets the plant process status to 6.
		if( nrTransAll > 0 && nrTransExportedAll == 0 && nrErrorsAll > 0 )
		{
			throw new ServerArchipelException( this.res.getString( "msgFailedExportGD" ) );
		}
		else if( nrErrorsAll > 0 )
		{
			plantprocess.setStatus( 6 );
		}
	}

}
