/*
 * Carries out shipment-list work on the server: it builds and emails a customs CSV for a garment
 * shipment list, closes a list and moves the stock of its issued items into the supplying
 * stockroom's transit location, adds and removes work-order items on garment lists, and adds,
 * removes, cancels and receives OR packs on OR shipment lists. Each flow loads or creates rows
 * through the pd data-access fields and stockRoomService, then writes quantities, stays, deposit
 * locations and scan records back. The scan entry points pair a validate method, which throws
 * ServerArchipelException with a localized message to reject a scan, with a process method that
 * writes only after validation has returned. Every message comes from the resource bundle, and the
 * current business unit, user and locale come from the session read when the instance is built.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.ors.ShipmentListLineORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.garment.IPDShipmentList;
import obvatia.dal.garment.IPDShipmentListLine;
import obvatia.dal.garment.IPDShipmentListLineOR;
import obvatia.dal.garment.IPDShipmentListOR;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDShipmentListLineORPack;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dto.garment.DTOShipmentListLineOR;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container create a new instance on each lookup, so each
 * instance keeps the session that was current when it was built instead of sharing one.
 */
@Service
@Scope("prototype")
public class ShipmentProcedures implements MethodObject {

	/**
	 * Joins localized message fragments and is written alone as a blank progress line.
	 */
	private static final String SPACE = " ";
	
	/**
	 * Bundle "ShipmentListStatusControl_Res" in the session locale; every error and progress text,
	 * including getMessage, is read from it.
	 */
	private ABSResourceBundle res;
	/**
	 * Field initializers run before the constructor body, so the session is already set when the
	 * constructor asks it for the locale.
	 */
	private Session 	   session = AppServer.getCurrentSession();
	
	/**
	 * Does the generic load and create calls and, in closeShipment, the stock reservation,
	 * quantity and transaction writes.
	 */
	private StockRoomService stockRoomService;
	
	/**
	 * Data-access objects, one per table the procedures touch; methods call them without null
	 * checks, so they must be populated before any procedure runs.
	 */
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPlant pdPlant;
	private IPDStockRoom pdStockRoom;
	private IPDEmailSetting pdEmailSetting;
	private IPDStockTransaction pdStockTransaction;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDShipmentList pdShipmentList;
	private IPDShipmentListLine pdShipmentListLine;
	private IPDIssueHistory pdIssueHistory;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueORPack pdUniqueORPack;
	private IPDShipmentListOR pdShipmentListOR;
	private IPDShipmentListLineOR pdShipmentListLineOR;
	private IPDProductORPack pdProductORPack;
	private IPDShipmentListLineORPack pdShipmentListLineORPack;
	/**
	 * Writes several UNIQUEITEM columns in one call from a column-name-to-value map; used by the
	 * stay updates.
	 */
	private HelperService helperService;
	/**
	 * Persists the scan records built in makeScan.
	 */
	private IPDScan pdScan;
	
	/**
	 * Depends on the session field already holding the current session, which the field
	 * initializer guarantees.
	 */
	public ShipmentProcedures() {
		this.res = ABSResourceBundle.getBundle("ShipmentListStatusControl_Res", session.getLocale());
	}
	
	/**
	 * Reports progress on a 10-unit bar through the callback and works in stages: it loads the
	 * list and its stockroom, business unit and plant, builds the file name, generates the file
	 * unless reuse applies, reads the mail settings, checks the folder, the email setting and the
	 * file, then sends. A ProcessException shows its text and msgProcessStopped on the callback
	 * without logging. A SendEmailException is shown and only logged. Any other exception is shown
	 * and passed to ExceptionHandlerServer.handle. endProcess runs on every path.
	 */
	@SuppressWarnings("deprecation")
	public void sendCustomsFile(CallbackObject pl, boolean reuseIfAlreadyCreated, long shipmentListId, String emailAddresses) throws ServerArchipelException {
		
		ProxyCallbackProgressListener proxyPL = null;
		// Declared before the try so the finally block can close whichever of the file writer and
		// the CLOB reader was open when a step failed.
		FileWriter writer = null;
		Reader reader = null;
		
		try {
			
		    proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(10);
		
			// Calendar in the server's default time zone; its date becomes part of the export file
			// name.
			Calendar cal =  Calendar.getInstance();
			
			proxyPL.incrementBar();
			
			// Get the shipment list:
			
			ShipmentList shipmentList = new ShipmentList(shipmentListId);
			// Fills the list header, including the list number and the supplying stockroom that
			// the following checks use.
			pdShipmentList.loadInfo(shipmentList);
			
			// First we need to get the export folder. If no export folder is defined, we cannot continue.
			String shipmentListNumberStr = res.getString("lblShipmentListNo");
			String fileLocationStr = res.getString("msgFileLocation");
			String fileNameStr = res.getString("msgFileName");
			
			// maxLen becomes the length of the longest of the three labels (18 for labels of
			// length 18, 13 and 9). Each label is then brought to that width with spaces so the
			// "label: value" progress lines line up.
			int maxLen = Math.max(shipmentListNumberStr.length(), fileLocationStr.length());
			maxLen = Math.max(maxLen, fileNameStr.length());
			
			shipmentListNumberStr = ABSUtil.rightPadAndTrim(shipmentListNumberStr, maxLen, ' ');
			fileLocationStr = ABSUtil.rightPadAndTrim(fileLocationStr, maxLen, ' ');
			fileNameStr = ABSUtil.rightPadAndTrim(fileNameStr, maxLen, ' ');
			
			proxyPL.setMessage(shipmentListNumberStr + ": " + shipmentList.getShipmentListNumber());
			
			Plant plant = null;
			// The stockroom is required because the plant that every setting lookup below uses is
			// reached through the stockroom's managing business unit.
			if(shipmentList.getSupplyingStockroom() == null){
				throw new ProcessException(res.getString("msgNoStockRoom"));
			}
			
			// Loaded in chain order because each step reads the reference filled by the one
			// before: stockroom, then its managing business unit, then that unit's plant.
			pdStockRoom.loadInfo(shipmentList.getSupplyingStockroom());
			pdBusinessUnit.loadInfo(shipmentList.getSupplyingStockroom().getManagedByBU());
			plant = shipmentList.getSupplyingStockroom().getManagedByBU().getPlant();
			pdPlant.loadInfo(plant);
				
			proxyPL.incrementBar();
			
			// The name is "CF", the list number, a dot, the four-digit year, two-digit month and
			// two-digit day, then ".csv". Calendar.MONTH counts from zero, so 1 is added: MONTH 2
			// gives "3", which fill2chars widens to two characters.
			String exportFileName = "CF" + shipmentList.getShipmentListNumber() + "." + String.valueOf(cal.get(Calendar.YEAR)) + ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ".csv"; 
		
			// The plant setting CUSTOMSFILEPATH names the export folder. It is shown to the user
			// before it is validated, so the message appears even when the setting is missing.
			String exportFolder = AppServer.getInstance().getStringSettingValue(plant,"CUSTOMSFILEPATH");
			proxyPL.setMessage(fileLocationStr + ": " + exportFolder);			
			proxyPL.setMessage(fileNameStr + ": " + exportFileName);
			proxyPL.setMessage(SPACE);
			
			// A null or whitespace-only folder stops the process before any file or database work.
			if (exportFolder == null || "".equals(exportFolder.trim())) {
				String msg = res.getString("msgNoCustomsFilePathDefined") + SPACE + "CUSTOMSFILEPATH" + ".";
				throw new ProcessException(msg);
			}
			
			String completeFileNameAndPath = exportFolder + File.separator + exportFileName;
			
			// If it is checked to reuse a file if already created we should check to use the file those.
			
			boolean generateFile = true;
			
			// Reuse applies only when the flag is set and a file already exists at the exact path.
			// The name carries the calendar day, so only a file made on the same day matches.
			if(reuseIfAlreadyCreated){
				File file = new File(completeFileNameAndPath);
				if(file.exists()){
					proxyPL.setMessage(res.getString("msgReuseFile"));
					proxyPL.setMessage(completeFileNameAndPath);
					generateFile = false;
				}
			}
			
			proxyPL.incrementBar();
			
			// On reuse the file is taken as it is and nothing is regenerated from the database.
			if(generateFile){
				
				proxyPL.setMessage(res.getString("msgGeneratingCustomsFile"));
	
				// Now we call the database function which generates the customs file.
				Clob fileContent = pdShipmentList.generateCustomsFile(shipmentListId);
				
				// A null CLOB means the database produced no content, so no file is created.
				if (fileContent == null) {
					String msg = res.getString("msgNoFile1") + SPACE + exportFileName + SPACE + res.getString("msgFileEmpty");
					throw new ProcessException(msg);
				}
				
				File file = new File(completeFileNameAndPath);
				
				try {
					// The boolean result of createNewFile is ignored, so a file already at the
					// path does not stop the flow; only a SecurityException or IOException does.
					file.createNewFile();
				} catch (SecurityException se) {	//security reasons
					if (proxyPL != null)
						proxyPL.setErrorMessage(se.getMessage());
					
					String msg = res.getString("msgNoFile1") + SPACE + exportFileName + SPACE + res.getString("msgFileCantBeAccessed");
					throw new ProcessException(msg);
				} catch (IOException ioe) {
					if (proxyPL != null)
						proxyPL.setErrorMessage(ioe.getMessage());
					
					String msg = res.getString("msgNoFile1") + SPACE + exportFileName + SPACE + res.getString("msgFileCantBeCreated");
					throw new ProcessException(msg);
				}
	
				// Copies the CLOB's character stream into the file in 250-character chunks.
				writer = new FileEncodingWriter(file);
				reader = fileContent.getCharacterStream();
					
				int len = 250;
				
				char buffer[] = new char[len];
				
				int read;
				// read returns -1 at the end of the stream. Only the count actually read is
				// written, so 600 characters go out as 250, 250 and 100.
				while (-1 != (read = reader.read(buffer)))
					writer.write(buffer, 0, read);
				
				writer.flush();
				writer.close();
				// Cleared after closing so the finally block does not flush or close the writer
				// again. The reader stays open until finally.
				writer = null;
				
			}
			
			proxyPL.setMessage(SPACE);
			
			proxyPL.incrementBar();
			
			int mailPort = 0;
			
			try{
				// Any failure of the mail API version check becomes a ProcessException whose
				// message names ABSMailAPI.jar and the server version.
				AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
			} catch(Exception e){
				throw new ProcessException(res.getString("Invalid_module") + SPACE + "ABSMailAPI.jar" + SPACE 
						+ res.getString("have_been_found") + SPACE + res.getString("have_been_found1") + SPACE 
						+ AppServer.getInstance().getServerVersion() + ".");
			}

			// Each mail setting below is read the same way: a lookup failure is only logged and
			// leaves the default, 0 for the port and null for the strings, and that default then
			// stops the process with a message naming the setting key.
			try {
				mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
			} catch (Exception exc) {
				ExceptionHandlerServer.handleWithLogOnly(exc, "MAILPORT");
			}

			if (mailPort == 0) {
				String msg = res.getString("msgNoMailPort") + SPACE + "MAILPORT" + ".";
				throw new ProcessException(msg);
			}
			
			String smtpServerName = null;
			try {
				smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
			} catch (Exception exc) {
				ExceptionHandlerServer.handleWithLogOnly(exc, "SMTPSERVERNAME");
			}

			if (smtpServerName == null) {
				String msg = res.getString("msgNoSmtpServer") + SPACE + "SMTPSERVERNAME" + ".";
				throw new ProcessException(msg);
			}
			
			String mailUserName = null;
			try {
				mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
			} catch (Exception exc) {
				ExceptionHandlerServer.handleWithLogOnly(exc, "MAILUSERNAME");
			}

			if (mailUserName == null) {
				String msg = res.getString("msgNoUserName") + SPACE + "MAILUSERNAME" + ".";
				throw new ProcessException(msg);
			}
			
			String mailUserPass = null;
			try {
				mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
			} catch (Exception exc) {
				ExceptionHandlerServer.handleWithLogOnly(exc, "MAILUSERPASSWORD");
			}

			if (mailUserPass == null) {
				String msg = res.getString("msgNoUserPassword") + SPACE + "MAILUSERPASSWORD" + ".";
				throw new ProcessException(msg);
			}
			
			// Passed to setUseSTARTTLS; unlike the settings above it is read without a catch.
			boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");
			
			proxyPL.incrementBar();
			
			// Now check if the directory has been declared.
			
			File file = new File(exportFolder);
			
			// The export folder must exist and be a directory; otherwise the process stops here.
			if(!file.exists() || !file.isDirectory()){
				String msg = res.getString("msgNoCustomsFilePath1") + SPACE + "CUSTOMSFILEPATH" + SPACE +  res.getString("msgNoCustomsFilePath2");
				throw new ProcessException(msg);
			}
			
			proxyPL.incrementBar();
			
			SelectionCriteria sc = new SelectionCriteria();
			// Selects email settings by plant and document type 14.
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
			sc.addCondition("documentType", 1, Long.valueOf(14L), 9);
				
			ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
		
			EmailSetting emailSettings = null;
			
			// Exactly one match is required. Zero or several matches leave emailSettings null,
			// which stops the process with a message naming type 14 and the plant code.
			if(alEmailSettings != null && alEmailSettings.size() == 1){
				emailSettings = (EmailSetting) alEmailSettings.get(0);
			}
				
			if (emailSettings == null) {
				String msg = res.getString("msgNoEmailSettings1") + SPACE + 14
							+ res.getString("msgNoEmailSettings2") + SPACE + plant.getCode() + ".";
				throw new ProcessException(msg);
			}
			
			proxyPL.incrementBar();
			
			//	Check whether a export file with this name exists in the appropriate directory
			
			File exportFile = new File(completeFileNameAndPath);
			
			// Checked again at this point so the reuse path and the generation path both require a
			// regular file at the path before anything is sent.
			if(!exportFile.exists() || exportFile.isFile() == false ) {
				String msg = res.getString("msgNoFile1") + SPACE + exportFileName
						+ SPACE + res.getString("msgNoFile2");
				throw new ProcessException(msg);
			}
			
			proxyPL.incrementBar();
			
			// A DEBUG_LEVEL above 5 turns on mail debugging; when the setting cannot be read, the
			// level stays 0 and debugging stays off.
			int debugLevel = 0;			
			try {
				debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
			} catch (Exception exc) {
				ExceptionHandlerServer.handleWithLogOnly(exc, "DEBUG_LEVEL");
			}

			boolean debug = (debugLevel > 5);	
			MailSender mailSender = new MailSender();
			mailSender.setDebug(debug);
			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
			
			// The recipients come from the caller's string, and a null or empty result stops the
			// process. CC, BCC, sender, subject and body come from the email setting.
			String[] to = EmailInvoicesProcess.getEmailAddresses(emailAddresses);
				
			if(to == null || to.length == 0){
				throw new ProcessException(res.getString("msgNoEmail"));						
			}
				
			String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSettings.getToCC());	
			String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSettings.getToBCC());
				
			// Rebuilds the path of the export file from its parent folder and name, and the file
			// is attached under that path.
			String fileName = exportFile.getParent() + File.separator + exportFile.getName();
				
			mailSender.sendEmail(to, cc, bcc, emailSettings.getFromAccount(), emailSettings.getSubject(), emailSettings.getBody(),fileName);
				
			proxyPL.setMessage(res.getString("msgMailSent") + SPACE + emailAddresses);
			proxyPL.setMessage(SPACE);
				
			proxyPL.incrementBar();
			
			proxyPL.incrementBar();
			
			proxyPL.incrementBar();
			
		} catch (SendEmailException see) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(see.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(see, "Send Customs File");
		} catch (ProcessException ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(ex.getMessage());
				proxyPL.setErrorMessage(res.getString("msgProcessStopped"));
			}
		} catch (Exception e) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on every path, so the callback always sees the end of the process. Closing the
			// streams afterwards only logs an IOException and never throws.
			if (proxyPL != null)
				proxyPL.endProcess(session);
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
				ExceptionHandlerServer.handleWithLogOnly(ioe, "Error closing streams");
			}
		}
	}
	
	/**
	 * Sets the list to SL status code 30, stamps today's date (server clock) as completion date
	 * and stores it. Only when the supplying stockroom's MoveItemsIntoTransit is 1 does it then
	 * move the stock of every item issued on the list into that stockroom's transit location.
	 * Because the list is stored first, a stockroom without a transit location raises its error
	 * after the status change is already saved.
	 */
	@SuppressWarnings("unchecked")
	public void closeShipment(long shipmentListId) throws ServerArchipelException {	
		
		ShipmentList shipmentList = new ShipmentList(shipmentListId);
		pdShipmentList.load(shipmentList);
		
		Status statusCompleted = new Status(AppServer.getInstance().getStatusID("SL", "30", this.session.getLocale()));
		shipmentList.setStatus(statusCompleted);
			
		shipmentList.setCompletionDate(new Date(System.currentTimeMillis()));
		
		pdShipmentList.store(shipmentList);
		
		//check that the supplying stockroom moves items into a transit location
		if (shipmentList.getSupplyingStockroom() != null && shipmentList.getSupplyingStockroom().getMoveItemsIntoTransit() == 1) {
			StockRoomLocation transitStockRoomLocation = shipmentList.getSupplyingStockroom().getTransitLocation();
			if (transitStockRoomLocation == null) {
				String msg = res.getString("msgNoTransitLocationDefined1") + SPACE + shipmentList.getSupplyingStockroom().getCode() + ".\n" 
						+ res.getString("msgNoTransitLocationDefined2") + SPACE + shipmentList.getShipmentListNumber() + SPACE + res.getString("msgNoTransitLocationDefined3");
				throw new ServerArchipelException(msg);
			}
			// A null result skips the move; each history entry yields two stock transactions of
			// type 93. Example: an item issued from location L with original grade A and issue
			// grade B gets a quantity of 0 for the original reservation at L and a -1 transaction
			// L→T, then a quantity of 1 for the new reservation with grade B at transit T and a +1
			// transaction L→T.
			ArrayList<IssueHistory> histories = pdIssueHistory.getAllForCloseShipment(shipmentList.getID());
			if (histories != null) {
				long time, stockTransactionID;
				long transationTypeIdMoveStock = 93;//move stock
				for (IssueHistory issueHistory : histories) {
					
					// Loads the original stock definition and the item's modifications before the
					// stock calls that read them.
					pdStockDefinitionPerItem.loadInfo(issueHistory.getOriginalStockDefPerItem());
					issueHistory.getUniqueItem().setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(issueHistory.getUniqueItem().getID()));
					
					//first set to 0 the original stockdefintion the item came from 
					long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(issueHistory.getOriginalStockDefPerItem().getID(), issueHistory.getOriginalGrade().getID(), true);
					// The source quantity is zeroed only when the history records a location;
					// without one, only the transaction is written, with source -1.
					if (issueHistory.getStockRoomLocation() != null) {
						stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, issueHistory.getStockRoomLocation().getID(), 0, issueHistory.getUniqueItem().isStockWithStandardSize());
					} 
					//update the unique item stock room location
					pdUniqueItemFixedInfo.updateStockRoomLocation(issueHistory.getUniqueItem().getID(), transitStockRoomLocation.getID());
					// The item's location is already set to transit before the outgoing
					// transaction, which records -1 on the original reservation. Its fourth
					// argument is the negation of getFromNonUniqueStock, so that Boolean must not
					// be null.
					time = System.currentTimeMillis();
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(
							stockReservationPerGradeID,
							issueHistory.getReasonCode().getID(), 
							-1L,
							!issueHistory.getFromNonUniqueStock().booleanValue(),
							transationTypeIdMoveStock,
							false, 
							new Date(time),
							new Timestamp(time),
							issueHistory.getStockRoomLocation() != null ? issueHistory.getStockRoomLocation().getID() : -1L, 
							transitStockRoomLocation.getID(), 
							0,
							0L,
							null,
							0,
							0.0,
							issueHistory.getUniqueItem().getID(),
							-1L,
							""
						);
					// Each created transaction is updated right away with the same type and
					// reservation it was created with.
					pdStockTransaction.updateStockTransaction(stockTransactionID, transationTypeIdMoveStock, stockReservationPerGradeID);
					
					//set the quantity in the transit location also for the customer requested by the unique item
					long relatedCustomerId = issueHistory.getUniqueItem().getRelatedCustomer() == null ? -1 : issueHistory.getUniqueItem().getRelatedCustomer().getID();
					// A related customer of null becomes -1. The target definition is found or
					// created at the supplying stockroom for the item's product, size, customer
					// and customer-owned flag, and the target reservation uses the issue grade,
					// not the original grade.
					long newStockDefinitionPerItemId = stockRoomService.createOrGetStockDefinitionPerItem(shipmentList.getSupplyingStockroom().getID(), issueHistory.getProduct().getID(), issueHistory.getSizeDefinition().getID(), relatedCustomerId, issueHistory.getCustomerOwned(), true);
					long newStockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(newStockDefinitionPerItemId, issueHistory.getIssueGrade().getID(), true);
					// Puts a quantity of 1 at the transit location; the paired incoming
					// transaction below always passes true where the outgoing one passed the
					// non-unique-stock flag.
					stockRoomService.createOrStoreStockQuantity(newStockReservationPerGradeID, transitStockRoomLocation.getID(), 1, issueHistory.getUniqueItem().isStockWithStandardSize());
					time = System.currentTimeMillis();
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(
							newStockReservationPerGradeID,
							issueHistory.getReasonCode().getID(), 
							1L,
							true,
							transationTypeIdMoveStock, 
							false, 
							new Date(time),
							new Timestamp(time),
							issueHistory.getStockRoomLocation() != null ? issueHistory.getStockRoomLocation().getID() : -1L, 
							transitStockRoomLocation.getID(), 
							0,
							0L,
							null,
							0,
							0.0,
							issueHistory.getUniqueItem().getID(),
							-1L,
							""
						);
					pdStockTransaction.updateStockTransaction(stockTransactionID, transationTypeIdMoveStock, newStockReservationPerGradeID);
				}
			}
		}
	}
	
	/**
	 * Decides whether the work order scanned by idCode can join the list and throws a localized
	 * ServerArchipelException for each reason it cannot. On success it returns the order's ID,
	 * followed by its business unit ID when it has one.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList validateWOScanForShipmentList(String idCode, long shipmentListId, long shipToBUId, long supplyingStockRoomId) throws ServerArchipelException {
		WorkOrder wo = null;
		ArrayList result = new ArrayList();
			
		// The scanned code is parsed as a long, so a code with non-digit characters fails with
		// NumberFormatException before any lookup.
		wo = pdWorkOrder.getWOForShipmentList(Long.parseLong(idCode), shipToBUId, supplyingStockRoomId);
		if (wo == null) {
			throw new ServerArchipelException(res.getString("msgWorkOrder") + SPACE + idCode + SPACE + res.getString("msgNotExist"));
		}
		// Prefix shared by every rejection after the existence check: "work order <code> not
		// accepted" and a line break.
		String msgHeader = res.getString("msgWorkOrder") + SPACE + idCode	+ SPACE + res.getString("msgNotAccepted") + "\n";
		//check if the work order belongs to the ship to business unit
		if (wo.getID() == -1) {
			// A returned order whose ID is -1 is reported as belonging to another business unit,
			// naming that unit's code.
			throw new ServerArchipelException(msgHeader + res.getString("msgOtherBU") + SPACE + wo.getBusinessUnit().getCode());
		}
		//check if the work order is for garments
		if (wo.getOrigin() != 1 && wo.getOrigin() != 3) {
			// Only origins 1 and 3 pass.
			throw new ServerArchipelException(msgHeader + res.getString("msgNotForPersGarments"));
		}
		//check the work order status
		if (wo.getStatus() != null && "WO".equals(wo.getStatus().getStatusType())) {
			String msg = null;
			switch (wo.getStatus().getCode()) {
			case "05":
				msg = msgHeader + res.getString("msgNotApproved");
				break;
			case "10":
				msg = msgHeader + res.getString("msgStatusNew");
				break;
			case "15":
				msg = msgHeader + res.getString("msgStatusPicked");
				break;
			case "40":
				msg = msgHeader + res.getString("msgStatusCancelled");
				break;
			}
			if (msg != null) {
				throw new ServerArchipelException(msg);
			}
			if (!wo.isAllowPhasedDelivery()) {//if phased delivery was allowed we allow to scan work orders already added to another shipment list
				if (wo.getStatus().getCode().equals("20") || wo.getStatus().getCode().equals("25")) {//In progress or shipped, but allow phased delivery
					throw new ServerArchipelException(msgHeader + res.getString("msgStatusInProgress"));
				}
			}
		}
		//check if the work order is not already on the shipment list
		if (pdShipmentList.isWorkOrderOnSL(shipmentListId, wo.getID())) {
			// A work order can appear on a given list only once.
			throw new ServerArchipelException(msgHeader + res.getString("msgWOAlreadyAddedToSL"));
		}
		// Layout read by scanWOForShipmentList: index 0 is the order ID and index 1 the business
		// unit ID, present only when the order has a business unit.
		result.add(wo.getID());
		if (wo.getBusinessUnit() != null) {
			result.add(wo.getBusinessUnit().getID());
		}
		return result;
	}
	
	/**
	 * Returns -1 when the order has no qualifying issued items; otherwise returns the list ID,
	 * which is new when shipmentListId was 0 or less.
	 */
	@SuppressWarnings("unchecked")
	public long processWOScanForShipmentList(long woId, long shipmentListId, long shipToBUId, long supplyingStockRoomId, int transportUnitNo) throws ServerArchipelException {
		//get all the items belonging to the $woId which were issued from a stockroom not specifying an issue number ==> were issued via	
		//shipment list OR was issued as remaining items with destination hospital
		boolean slCreated = false;
		ArrayList<IssueHistory> items = pdIssueHistory.getItemsForWOShipmentList(woId);
		if (items == null || items.size() == 0) {
			return -1;
		}
		// The trackers start at -1 so the first item that has a product and size always opens a
		// new line.
		long sllId = -1;
		long prodId = -1;
		long sizeId = -1;
		// Consecutive items with the same product and size share one line. Example: P1/S1, P1/S1,
		// P2/S1 gives line A with quantity 1 then 2, and line B with quantity 1. The same product
		// and size reappearing after a different one opens another line. Every item then gets the
		// current line's ID written to its issue history.
		for (IssueHistory ih : items) {
			if ((ih.getProduct() != null && ih.getProduct().getID() != prodId) || (ih.getSizeDefinition() != null && ih.getSizeDefinition().getID() != sizeId)) {
				//get the work order line id according to article AND size
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("WORKORDER", 1, Long.valueOf(woId), 9);
				sc.addCondition("product", 1, Long.valueOf(ih.getProduct().getID()), 9);
				sc.addCondition("sizeDefinition", 1, Long.valueOf(ih.getSizeDefinition().getID()), 9);
				// The work order line is matched on order, product and size, and the first match
				// is used; no match stops processing with msgWOLNotFound.
				ArrayList<Long> wolIDs = pdWorkOrderLine.getWorkOrderLineIDs(sc);
				if (wolIDs == null || wolIDs.size() == 0) {
					throw new ServerArchipelException(res.getString("msgErrorProcessingWOScan"), res.getString("msgWOLNotFound"));
				}
				// create a shipment list if there is not one yet
				if (shipmentListId <= 0) {
					// The list is created lazily, only once a line has to be written, so an order
					// whose items produce no line creates no list.
					ShipmentList sl = new ShipmentList();
					sl.setShipToBusinessUnit(new BusinessUnit(shipToBUId));
					sl.setSupplyingStockroom(new StockRoom(supplyingStockRoomId));
					shipmentListId = pdShipmentList.create(sl);
					slCreated = true;
				}
				// create a shipment list line for the article and size with quantity 1 
				ShipmentListLine sll = new ShipmentListLine();
				sll.setShipmentList(new ShipmentList(shipmentListId));
				sll.setTransportUnitNumber(transportUnitNo);
				sll.setWorkOrderLine(new WorkOrderLine(wolIDs.get(0).longValue()));
				sll.setQuantityShipped(1);
				sllId = pdShipmentListLine.create(sll);
				// Right after the first line of a newly created list, its status is set to SL code
				// 20. The flag is then cleared so this happens once per call.
				if (slCreated) {
					long statusInProgress = AppServer.getInstance().getStatusID("SL", "20", this.session.getLocale());
					pdShipmentList.updateStatus("SHIPMENTLIST", shipmentListId, statusInProgress);
					slCreated = false;
				}
				prodId = ih.getProduct().getID();
				sizeId = ih.getSizeDefinition().getID();
			} else {//item belongs to article and size of the previous item
				//update the quantity on the created sll
				pdShipmentListLine.updateByAddingToColumn("SHIPMENTLISTLINE", "SHIPMENTLISTLINE_ID", sllId, "QUANTITYSHIPPED", 1);
			}
			//set the issue line id of the issue history to the sll ID
			pdIssueHistory.updateColumn("ISSUEHISTORY", "SHIPMENTLISTLINE_ID", ih.getID(), Long.valueOf(sllId));
		}
		
		return shipmentListId;
	}
	
	@SuppressWarnings("unchecked")
	public void deleteItemFromShipmentList(long issueHistoryId, long shipmentListLineId, long uniqueItemId) throws ServerArchipelException {
		if (issueHistoryId <= 0) {
			return;//nothing to do
		}
		//update the issue history item and set the shipmentlistline_id to null
		pdIssueHistory.updateColumn("ISSUEHISTORY", "SHIPMENTLISTLINE_ID", issueHistoryId, null, 2);
		//check if the quantity after deleting the item is 0, is so, delete the shipment list line, otherwise decrement only the quantity
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("shipmentlistline_id", 1, Long.valueOf(shipmentListLineId), 9);
		// Reads the line's shipped quantity after the history has been unlinked. A quantity of 1
		// or less deletes the line; anything higher is decremented, so 3 becomes 2.
		int qty = ((BigDecimal) pdShipmentListLine.selectOneColumnGeneric("SELECT QUANTITYSHIPPED FROM SHIPMENTLISTLINE WHERE 0 = 0", sc)).intValue();
		if (qty <= 1) {
			pdShipmentListLine.remove(shipmentListLineId);
		} else {
			pdShipmentListLine.updateByAddingToColumn("SHIPMENTLISTLINE", "SHIPMENTLISTLINE_ID", shipmentListLineId, "QUANTITYSHIPPED", -1);
		}
	}

	/**
	 * Takes one OR pack off its list: it returns the pack's unique item to deposit or to its
	 * previous stay, records a scan with the list/transport text as batch number, deletes the pack
	 * row, then decrements or deletes its line. The unique item is updated in memory before
	 * makeScan, so the scan is made from the updated object.
	 */
	public void deleteItemFromShipmentListOR(DTOShipmentListLineORPack shipmentListLineORPack,
			String shipmentListNoAndTransportUnitNo) throws ServerArchipelException {
		String depositStockLocation = getDepositStockLocationSterileOrNonSterile(shipmentListLineORPack.isSterile());
		UniqueItem uniqueItem = getUniqueItem(shipmentListLineORPack.getPrimaryID());
		updateUIAndUniqueORPack(shipmentListLineORPack, depositStockLocation, uniqueItem);
		makeScan(uniqueItem, shipmentListNoAndTransportUnitNo, getTransactionId(depositStockLocation));

		deleteShipmentListLineORPack(shipmentListLineORPack.getID());
		updateOrDeleteShipmentListLineOR(shipmentListLineORPack.getShipmentlistlineORId());
	}

	/**
	 * An empty deposit location sends the item back: in the database Stay becomes the item's
	 * previous stay and PrevStay the stay held in the DTO, and in memory the two are swapped.
	 * Example: stay T with previous S becomes stay S with previous T. A non-empty location is
	 * stored on the pack and the item moves to the deposit stay.
	 */
	public void updateUIAndUniqueORPack(DTOShipmentListLineORPack shipmentListLineORPack, String depositStockLocation, UniqueItem uniqueItem) throws ServerArchipelException {
		if (depositStockLocation.isEmpty()) {
			updateUI(shipmentListLineORPack.getUniqueItemID(), shipmentListLineORPack.getStay().getID(), uniqueItem.getPrevStay().getID());
			Stay saveUniqueItemStay = uniqueItem.getStay();
			uniqueItem.setStay(uniqueItem.getPrevStay());
			uniqueItem.setPrevStay(saveUniqueItemStay);
		} else {
			pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID",
					Long.valueOf(shipmentListLineORPack.getUniqueItemID()), "DEPOSITSTOCKLOCATION", depositStockLocation, 12);
			long newStay = getStayIdORPackDeposit();
			updateUI(shipmentListLineORPack.getUniqueItemID(), shipmentListLineORPack.getStay().getID(), newStay);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(newStay));
		}
	}

	/**
	 * Stay type 3, number 45, the stay the other checks treat as deposit.
	 */
	public long getStayIdORPackDeposit() throws ServerArchipelException {
		return AppServer.getInstance().getStayID(3, 45, this.session.getLocale());
	}

	/**
	 * Transaction 0 goes with an empty deposit location, so the scan then carries no
	 * returned-to-deposit transaction.
	 */
	public long getTransactionId(String depositStockLocation) throws ServerArchipelException {
		if (depositStockLocation.isEmpty()) {
			return 0;
		}
		return 62; //RETURNED TO DEPOSIT
	}

	@SuppressWarnings("unchecked")
	public void cancelItemFromShipmentListOR(List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException {
	
		for (DTOShipmentListLineORPack shipmentListLineORPack : shipmentListLineORPacks) {
			deleteShipmentListLineORPack(shipmentListLineORPack.getID());
			updateOrDeleteShipmentListLineOR(shipmentListLineORPack.getShipmentlistlineORId());
			pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID",
					Long.valueOf(shipmentListLineORPack.getUniqueItemID()), "DEPOSITSTOCKLOCATION", null, 12);
		}
	}

	/**
	 * Reads the current business unit's sterile or non-sterile deposit column. Null becomes "",
	 * which the callers treat as having no deposit location.
	 */
	public String getDepositStockLocationSterileOrNonSterile(boolean sterile) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessunit_id", 1, Long.valueOf(this.session.getCurrentBusinessUnit().getID()), 9);
		if (sterile) {
			Object columnDepositLocationSterile = pdBusinessUnit.selectOneColumnGeneric("select DEPOSITLOCATIONSTERILE from BUSINESSUNIT where 0 = 0", sc);
			return columnDepositLocationSterile == null ? "" : columnDepositLocationSterile.toString();
		} else {
			Object columnDepositLocationNonSterile = pdBusinessUnit.selectOneColumnGeneric("select DEPOSITLOCATIONNONSTERILE from BUSINESSUNIT where 0 = 0", sc);
			return columnDepositLocationNonSterile == null ? "" : columnDepositLocationNonSterile.toString();
		}
	}
	
	/**
	 * The second argument is written as PrevStay_ID and the third as Stay_ID. The change date and
	 * the timestamp come from separate clock reads.
	 */
	public void updateUI(long ui, long prevStay, long newStay) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		HashMap<String, Object> updatableFields = new HashMap<>();
		updatableFields.put("PrevStay_ID", prevStay);
		updatableFields.put("Stay_ID", newStay);
		updatableFields.put("StayChangeDate", today);
		updatableFields.put("SystemUser_ID", this.session.getSysUserProfile().getID());
		updatableFields.put("Timestamp", new Timestamp(System.currentTimeMillis()));
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", ui, updatableFields);
	}

	/**
	 * Issue date, reason code and quality grade are cleared. The batch number holds the
	 * "list/transport" text, and the treatment type is read from the item's OR pack.
	 */
	public void makeScan(UniqueItem uniqueItem, String shipmentListNoAndTransportUnitNo, long transactionID) throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(this.session.toUserSession(), transactionID);
		scan.setIssueDate(null);
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		scan.setBatchnumber(shipmentListNoAndTransportUnitNo);
		scan.setTreatmentType(new TreatmentType(pdUniqueORPack.getTreatmentTypeID(uniqueItem.getID())));
		pdScan.create(scan);
	}

	/**
	 * Looks the item up by its ID code within the current business unit, then loads it fully.
	 */
	public UniqueItem getUniqueItem(String primaryID) throws ServerArchipelException {
		UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(this.session.getCurrentBusinessUnit().getID(), primaryID);
		pdUniqueItem.load(uniqueItem);
		return uniqueItem;
	}

	public void deleteShipmentListLineORPack(long shipmentListLineORPack) throws ServerArchipelException {
		pdShipmentListLineORPack.remove(shipmentListLineORPack);
	}

	/**
	 * Same rule as the garment lines: a shipped quantity of 1 or less deletes the OR line; a
	 * higher one is decremented by one.
	 */
	public void updateOrDeleteShipmentListLineOR(long shipmentListLineOrId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SHIPMENTLISTLINEOR_ID", 1, Long.valueOf(shipmentListLineOrId), 9);
		int qty = ((BigDecimal) pdShipmentListLineOR.selectOneColumnGeneric("SELECT QUANTITYSHIPPED FROM SHIPMENTLISTLINEOR WHERE 0 = 0", sc)).intValue();
		if (qty <= 1) {
			pdShipmentListLineOR.remove(shipmentListLineOrId);
		} else {
			pdShipmentListLineOR.updateByAddingToColumn("SHIPMENTLISTLINEOR", "SHIPMENTLISTLINEOR_ID", shipmentListLineOrId, "QUANTITYSHIPPED", -1);
		}
	}
	
	@SuppressWarnings("unchecked")
	public UniqueItem validateORPackScanForAddToShipmentList(String idCode, long shipByBUId) throws ServerArchipelException {
		ScanProcedures scanProcedures = getScanProcedures();
		UniqueItem uniqueItem = scanProcedures.getUniqueItemByIDCodeCheckForORPack(shipByBUId, idCode, false, false, true);
		if (uniqueItem != null && uniqueItem.getPoolItem() == 3) {
			UniqueORPack uniqueORPack = pdUniqueORPack.getUniqueORPack(uniqueItem.getID());
			if (uniqueORPack != null && (uniqueORPack.getProducedByBU() == null || uniqueORPack.getProducedByBU().getID() == this.session.getCurrentBusinessUnit().getID())) {
				//transit
				long stayInTransit = getStayID(3, 46);
				if (uniqueItem.getStay().getID() == stayInTransit) {
					throw new ServerArchipelException(getMessage("msgAlreadyInTransit"));
				}
				//deposit
				long stayDeposit = getStayIdORPackDeposit();
				//assembled
				long stayAssembled = getStayID(3, 30);
				//sterilized
				long staySterilized = getStayID(3, 40);
				// A pack counts as sterile exactly when it has a treatment type.
				boolean isSterile = (uniqueORPack.getTreatmentType() == null) ? false : true;
				// Deposit is accepted for any pack. Otherwise a sterile pack must be in the
				// sterilized stay (3,40) and a non-sterile pack in the assembled stay (3,30).
				if (uniqueItem.getStay().getID() != stayDeposit && 
						((isSterile && uniqueItem.getStay().getID() != staySterilized) || (!isSterile && uniqueItem.getStay().getID() != stayAssembled))) {
					// The full Stay is loaded only to put its description in the error message.
					uniqueItem.setStay(stockRoomService.genericLoad(uniqueItem.getStay().getID(), Stay.class));
					throw new ServerArchipelException(MessageFormat.format(getMessage("msgWrongStay"),
							uniqueItem.getStay().getDescription(this.session.getCurrentLanguage())));
				}
				
				// Status type "OR", code 60, is rejected.
				long statusCancelled = getStatusID("OR", "60");
				if (uniqueItem.getStatus().getID() == statusCancelled) {
					throw new ServerArchipelException(getMessage("msgWrongStatusCancelled"));
				}
				
				// A recorded deposit location must equal the current unit's sterile or non-sterile
				// deposit location, whichever matches the pack; a pack with none recorded passes.
				if (uniqueORPack.getDepositStockLocation() != null &&
						((isSterile && !uniqueORPack.getDepositStockLocation().equals(this.session.getCurrentBusinessUnit().getDepositLocationSterile())) ||
						(!isSterile && !uniqueORPack.getDepositStockLocation().equals(this.session.getCurrentBusinessUnit().getDepositLocationNonSterile())))) {
					throw new ServerArchipelException(MessageFormat.format(getMessage("msgWrongDepositLocation"), uniqueORPack.getDepositStockLocation()));
				}
				Date today = new Date(System.currentTimeMillis());
				// Rejects a pack whose expiration date is today or earlier, so a pack expiring
				// today is refused; a pack with no expiration date passes.
				if (uniqueItem.getExpirationDate() != null && ABSUtil.compareSQLDates(uniqueItem.getExpirationDate(), today) <= 0) {
					throw new ServerArchipelException(getMessage("msgPackAlreadyExpired"));
				}
				if (!pdProductORPack.isORPackCooledDown(uniqueItem.getID())) {
					throw new ServerArchipelException(getMessage("msgPackNotCooledDown"));
				}
				return uniqueItem;
			} else {
				throw new ServerArchipelException(getMessage("msgDifferentORServiceBU"));
			}
		} else {
			throw new ServerArchipelException(getMessage("msgItemNotORPack"));
		}
	}

	/**
	 * Order of writes: the list is created or loaded, the line is found or created, the pack row
	 * is linked to the line, and the item is moved to transit with a scan. The returned list ID,
	 * new on the first scan, has to be passed back on later scans to keep adding to the same list.
	 */
	public long processORPackScanForAddToShipmentList(UniqueItem uniqueItem, long shipmentListORId, long shipToBUId, long shipByBUId, int transportUnitNo) throws ServerArchipelException {
		ShipmentListOR shipmentListOR = createOrLoadShipmentListOR(shipmentListORId, shipToBUId, shipByBUId);
	
		int sterile = pdProductORPack.getSterile(uniqueItem.getProduct().getID());
		ShipmentListLineOR shipmentListLineOR = createOrUpdateShipmentListLineOR(uniqueItem, transportUnitNo, shipmentListOR,
				sterile);
		createShipmentListLineORPack(uniqueItem, shipmentListLineOR);
		updateUniqueItemForAddToShipmentListOR(uniqueItem, shipToBUId, shipByBUId, transportUnitNo, shipmentListOR, sterile);
		return shipmentListOR.getID();
	}

	public ShipmentListOR createOrLoadShipmentListOR(long shipmentListORId, long shipToBUId, long shipByBUId) throws ServerArchipelException {
		// create a shipment list or load it if already exists
		ShipmentListOR shipmentListOR = null;
		// An ID above 0 loads the existing list. Otherwise a new list is created and given SL
		// status code 20 after genericCreate, since the status update reads the object's ID.
		if (shipmentListORId > 0) {
			shipmentListOR = stockRoomService.genericLoadInfo(shipmentListORId, ShipmentListOR.class);
		} else {
			shipmentListOR = new ShipmentListOR();
			shipmentListOR.setShipByBusinessUnit(new BusinessUnit(shipByBUId));
			shipmentListOR.setShipToBusinessUnit(new BusinessUnit(shipToBUId));
			stockRoomService.genericCreate(shipmentListOR);
			setShipmentListORStatusInProgress(shipmentListOR);
		}
		return shipmentListOR;
	}

	public void setShipmentListORStatusInProgress(ShipmentListOR shipmentListOR) throws ServerArchipelException {
		long statusInProgress = AppServer.getInstance().getStatusID("SL", "20", this.session.getLocale());
		pdShipmentListOR.updateStatus("SHIPMENTLISTOR", shipmentListOR.getID(), statusInProgress);
	}

	/**
	 * A line is identified by list, transport unit, product, size and finishing method. An
	 * existing one gains 1 on its quantity and gets its ID set on the object; a new one starts at
	 * 1 with the pack's sterile flag. Example: two packs of one product, size and finishing in
	 * unit 2 share a line with quantity 2, while a third in unit 3 gets its own line.
	 */
	public ShipmentListLineOR createOrUpdateShipmentListLineOR(UniqueItem uniqueItem, int transportUnitNo,
			ShipmentListOR shipmentListOR, int sterile) throws ServerArchipelException {
		// create a shipment list line for the article and size with quantity 1
		ShipmentListLineOR shipmentListLineOR = new ShipmentListLineOR();
		shipmentListLineOR.setShipmentListOR(shipmentListOR);
		shipmentListLineOR.setTransportUnitNumber(transportUnitNo);
		shipmentListLineOR.setProduct(uniqueItem.getProduct());
		shipmentListLineOR.setSizeDefinition(uniqueItem.getSizeDefinition());
		shipmentListLineOR.setFinishingMethod(uniqueItem.getFinishingMethod());
		long sllorId = this.pdShipmentListLineOR.getUnique(shipmentListLineOR);
		if (sllorId > 0) {
			shipmentListLineOR.setID(sllorId);
			this.pdShipmentListLineOR.updateByAddingToColumn("SHIPMENTLISTLINEOR",
					"SHIPMENTLISTLINEOR_ID", sllorId, "QUANTITYSHIPPED", 1);
		} else {
			shipmentListLineOR.setSterile(sterile);
			shipmentListLineOR.setQuantityShipped(1);
			this.pdShipmentListLineOR.create(shipmentListLineOR);
		}
		return shipmentListLineOR;
	}

	/**
	 * The pack row refers to the item through a UniqueORPack built from the item's ID.
	 */
	public void createShipmentListLineORPack(UniqueItem uniqueItem, ShipmentListLineOR shipmentListLineOR)
			throws ServerArchipelException {
		ShipmentListLineORPack shipmentListLineORPack = new ShipmentListLineORPack();
		shipmentListLineORPack.setShipmentListLineOR(shipmentListLineOR);
		shipmentListLineORPack.setUniqueItem(new UniqueORPack(uniqueItem.getID()));
		stockRoomService.genericCreate(shipmentListLineORPack);
	}

	@SuppressWarnings("unchecked")
	public void updateUniqueItemForAddToShipmentListOR(UniqueItem uniqueItem, long shipToBUId, long shipByBUId,
			int transportUnitNo, ShipmentListOR shipmentListOR, int sterile) throws ServerArchipelException {
		// The deposit location is chosen from the ship-by and ship-to units and sterility, with
		// the last argument true. The same call with false is used on receipt.
		String depositStockLocation = pdBusinessUnit.getDepositSterileOrNonSterile(shipByBUId, shipToBUId, sterile == 1, true);
		pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uniqueItem.getID()), 
				"DEPOSITSTOCKLOCATION", depositStockLocation, 12);
		Date today = new Date(System.currentTimeMillis());
		HashMap<String, Object> updatableFields = new HashMap<>();
		// Moves the item to transit (stay 3,46) with the old stay as previous, in the database and
		// in memory, before the scan is made.
		long stayId = getStayID(3, 46);//transit
		updatableFields.put("Stay_ID", stayId);
		updatableFields.put("PrevStay_ID", uniqueItem.getStay().getID());
		updatableFields.put("StayChangeDate", today);
		updatableFields.put("SystemUser_ID", this.session.getSysUserProfile().getID());
		updatableFields.put("Timestamp", new Timestamp(System.currentTimeMillis()));
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), updatableFields);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStay(new Stay(stayId));
		
		// Batch number "<list number>/<transport unit>", for example "1234/2".
		makeScan(uniqueItem, shipmentListOR.getShipmentListNumber() + "/" + transportUnitNo, 417);//ADDED TO SHIPMENT LIST
	}

	/**
	 * Both helpers resolve a stay or status ID by type and number in the session locale.
	 */
	public long getStayID(int stayType, int stayNr) throws ServerArchipelException {
		return AppServer.getInstance().getStayID(stayType, stayNr, this.session.getLocale());
	}
	
	public long getStatusID(String statusType, String statusCode) throws ServerArchipelException {
		return AppServer.getInstance().getStatusID(statusType, statusCode, this.session.getLocale());
	}

	@SuppressWarnings("unchecked")
	public UniqueItem validateORPackScanForReceiveShipmentList(String idCode, long shipmentListORId, long shipByBUId) throws ServerArchipelException {
		ScanProcedures scanProcedures = getScanProcedures();
		UniqueItem uniqueItem = scanProcedures.getUniqueItemByIDCodeCheckForORPack(shipByBUId, idCode, false, false, true);
		if (uniqueItem != null && uniqueItem.getPoolItem() == 3) {
			if (!pdShipmentListOR.isUniqueItemOnShipmentList(uniqueItem.getID(), shipmentListORId)) {
				throw new ServerArchipelException(getMessage("msgNotShippedOnThisShipment"));
			}
			long stayDeposit = getStayIdORPackDeposit();
			if (uniqueItem.getStay().getID() == stayDeposit) {
				throw new ServerArchipelException(getMessage("msgAlreadyReceived"));
			}
			long stayInTransit = getStayID(3, 46);
			if (uniqueItem.getStay().getID() != stayInTransit && uniqueItem.getStay().getID() != stayDeposit) {
				uniqueItem.setStay(stockRoomService.genericLoad(uniqueItem.getStay().getID(), Stay.class));
				throw new ServerArchipelException(MessageFormat.format(getMessage("msgWrongStay"),
						uniqueItem.getStay().getDescription(this.session.getCurrentLanguage())));
			}
			return uniqueItem;
		} else {
			throw new ServerArchipelException(getMessage("msgItemNotORPack"));
		}
	}
	
	public String getMessage(String messageKey) {
		return this.res.getString(messageKey);
	}
	
	/**
	 * Fetches ScanProcedures from the bean container and initializes it with null before each use.
	 */
	public ScanProcedures getScanProcedures() throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		return scanProcedures;
	}

	/**
	 * Adds 1 to the line's received quantity and updates the item before asking whether the list
	 * is complete. A complete list is closed and true is returned. Otherwise, RECEIVESTATUS goes
	 * from 0 to 1, judged on the list as loaded before this scan.
	 */
	public boolean processORPackScanForReceiveShipmentList(UniqueItem uniqueItem, long shipmentListORId) throws ServerArchipelException {
		ShipmentListOR shipmentListOR = stockRoomService.genericLoadInfo(shipmentListORId, ShipmentListOR.class);
		ShipmentListLineOR shipmentListLineOR = pdShipmentListLineOR.getShipmentListLineORForUniqueItem(uniqueItem.getID(),shipmentListORId);
		pdShipmentListLineOR.updateByAddingToColumn("SHIPMENTLISTLINEOR",
				"SHIPMENTLISTLINEOR_ID", shipmentListLineOR.getID(), "QUANTITYRECEIVED", 1);
		updateUniqueItemForReceiveShipmentListOR(uniqueItem, shipmentListOR, shipmentListLineOR.getTransportUnitNumber());
		
		boolean listCompletelyReceived = pdShipmentListOR.isListCompletelyReceived(shipmentListORId);
		if (listCompletelyReceived) {
			pdShipmentListOR.closeShipmentListOR(shipmentListORId);
		} else if (shipmentListOR.getReceiveStatus() == 0) {
			pdShipmentListOR.updateColumn("SHIPMENTLISTOR", "RECEIVESTATUS", shipmentListORId, Integer.valueOf(1));
		}
		return listCompletelyReceived;
	}

	@SuppressWarnings("unchecked")
	public void updateUniqueItemForReceiveShipmentListOR(UniqueItem uniqueItem, ShipmentListOR shipmentListOR,
			int transportUnitNumber) throws ServerArchipelException {
		// The deposit location is always written to the pack, even when it is null or empty. With
		// a location the item moves to deposit; without one it goes back to its previous stay and
		// the two stays are swapped. BusinessUnit_ID is set to the receiving session's unit in
		// both cases.
		int sterile = pdProductORPack.getSterile(uniqueItem.getProduct().getID());
		String depositStockLocation = pdBusinessUnit.getDepositSterileOrNonSterile(shipmentListOR.getShipByBusinessUnit().getID(), 
														shipmentListOR.getShipToBusinessUnit().getID(), sterile == 1, false);
		pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uniqueItem.getID()), "DEPOSITSTOCKLOCATION", 
				depositStockLocation, 12);
		Date today = new Date(System.currentTimeMillis());
		HashMap<String, Object> updatableFields = new HashMap<>();
		updatableFields.put("PrevStay_ID", uniqueItem.getStay().getID());
		if (depositStockLocation != null && !depositStockLocation.isEmpty()) {
			long depositStayId = getStayIdORPackDeposit();
			updatableFields.put("Stay_ID", depositStayId);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(depositStayId));
		} else {
			updatableFields.put("Stay_ID", uniqueItem.getPrevStay().getID());
			Stay saveUniqueItemStay = uniqueItem.getStay();
			uniqueItem.setStay(uniqueItem.getPrevStay());
			uniqueItem.setPrevStay(saveUniqueItemStay);
		}
		updatableFields.put("StayChangeDate", today);
		updatableFields.put("BusinessUnit_ID", this.session.getCurrentBusinessUnit().getID());
		updatableFields.put("SystemUser_ID", this.session.getSysUserProfile().getID());
		updatableFields.put("Timestamp", new Timestamp(System.currentTimeMillis()));
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), updatableFields);
		
		makeScan(uniqueItem, shipmentListOR.getShipmentListNumber() + "/" + transportUnitNumber, 418);//RECEIVED
	}

	/**
	 * Each line's received quantity grows by the number of its unique items in one update, and
	 * each item is then loaded fully and updated as if scanned. The list is closed at the end even
	 * when no lines were returned.
	 */
	public void receiveShipmentORWithoutScan(long shipmentListORId) throws ServerArchipelException {
		ShipmentListOR shipmentListOR = stockRoomService.genericLoadInfo(shipmentListORId, ShipmentListOR.class);
		List<DTOShipmentListLineOR> linesToReceive = pdShipmentListOR.getShipmentListLinesToReceive(shipmentListORId);
		if (linesToReceive != null && linesToReceive.size() > 0) {
			for (DTOShipmentListLineOR line : linesToReceive) {
				pdShipmentListLineOR.updateByAddingToColumn("SHIPMENTLISTLINEOR",
						"SHIPMENTLISTLINEOR_ID", line.getID(), "QUANTITYRECEIVED", line.getUniqueItems().size());
				for (UniqueItem uniqueItem : line.getUniqueItems()) {
					pdUniqueItem.load(uniqueItem);//load full unique item
					updateUniqueItemForReceiveShipmentListOR(uniqueItem, shipmentListOR, line.getTransportUnitNumber());
				}
			}
		}
		pdShipmentListOR.closeShipmentListOR(shipmentListORId);
	}

	//---------------------------------------------MAIN METHODS FOR EXPOSE METHODS----------------------------------------------------------

	@SuppressWarnings("unchecked")
	public ArrayList scanWOForShipmentList(String idCode, long shipmentListId, long shipToBUId, long supplyingStockRoomId, int transportUnitNo) throws ServerArchipelException {
		// Returns null when validation gave back no business unit or the order had no items to
		// ship. Otherwise it returns the list ID and the work order's business unit ID, which
		// replaces the shipToBUId passed in. Rejections arrive as exceptions from the validation.
		long result = -1;
		ArrayList al = new ArrayList();
		long woId = -1;
		//check if the work order can be accepted to be added to the shipment list
		ArrayList woIDandBU = validateWOScanForShipmentList(idCode, shipmentListId, shipToBUId, supplyingStockRoomId);
		if (woIDandBU != null && woIDandBU.size() > 1) {
			woId = (Long) woIDandBU.get(0);
			shipToBUId = (Long) woIDandBU.get(1);
		}		
		if (woId != -1) {
			result = processWOScanForShipmentList(woId, shipmentListId, shipToBUId, supplyingStockRoomId, transportUnitNo);
		}
		if (woId == -1 || result == -1) {
			return null;
		}
		al.add(result);
		al.add(Long.valueOf(shipToBUId));
		return al;
	}

	public long scanORPackForAddToShipmentList(String idCode, long shipmentListId, long shipToBUId, long shipByBUId, int transportUnitNo) throws ServerArchipelException {
		// Returns -1 only when validation returns an item without a positive ID; otherwise it
		// returns the list ID from processing.
		long shipmentListORId = -1;
		UniqueItem uniqueItem = validateORPackScanForAddToShipmentList(idCode, shipByBUId);
		if (uniqueItem != null && uniqueItem.getID() > 0) {
			shipmentListORId = processORPackScanForAddToShipmentList(uniqueItem, shipmentListId, shipToBUId, shipByBUId, transportUnitNo);
		}
		return shipmentListORId;
	}

	public boolean scanORPackForReceiveShipmentList(String idCode, long shipmentListId, long shipByBUId) throws ServerArchipelException {
		// false means either that the item was not processed or that the list is not yet
		// completely received.
		boolean listCompletelyReceived = false;
		UniqueItem uniqueItem = validateORPackScanForReceiveShipmentList(idCode, shipmentListId, shipByBUId);
		if (uniqueItem != null && uniqueItem.getID() > 0) {
			listCompletelyReceived = processORPackScanForReceiveShipmentList(uniqueItem, shipmentListId);
		}
		return listCompletelyReceived;
	}
	
	/**
	 * Rules for the deposit quick scan. A current unit that services OR takes only packs it
	 * produced or packs with no producer. Any other unit must be linked to the producer as an OR
	 * deliver unit. A pack in transit (46) must then be on a shipment list line between producer
	 * and this unit, and a pack in deposit (45) must sit with the producer or with this unit.
	 * Packs in other stays pass.
	 */
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException {
		UniqueORPack uniqueORPack = pdUniqueORPack.getUniqueORPackForDepositQuickScan(idCode);
		if (uniqueItemIsNotORPack(uniqueORPack)) {
			throw new ScanException(this.res.getString("msgItemNotORPack"));
		}
		BusinessUnit currentBU = this.session.getCurrentBusinessUnit();
		if (currentBU.isOrServicingBU() && uniqueORPack.getProducedByBU() != null) {
			if (uniqueORPack.getProducedByBU().getID() != currentBU.getID()) {
				throw new ScanException(this.res.getString("msgDifferentORServiceBU"));
			}
		} else {
			if (uniqueORPack.getProducedByBU() != null) {
				ORDeliverBusinessUnit orBU = pdBusinessUnit.getORDeliverBU(uniqueORPack.getProducedByBU().getID(), currentBU.getID());
				if (orBU == null) {
					throw new ScanException(this.res.getString("msgDoesNotServiceThisBU"));
				} else if (uniqueORPack.getStay().getStayNr() == 46) {//transit
					boolean existsSLOR = pdShipmentListLineOR.existsShipmentListLineORForBUs(uniqueORPack.getID(), uniqueORPack.getProducedByBU().getID(),	currentBU.getID());
					if (!existsSLOR) {
						throw new ScanException(this.res.getString("msgPackInTransitToAnotherBU"));
					}
				} else if (uniqueORPack.getStay().getStayNr() == 45) {//deposit
					if (uniqueORPack.getBusinessUnit().getID() != uniqueORPack.getProducedByBU().getID() && uniqueORPack.getBusinessUnit().getID() != currentBU.getID()) {
						throw new ScanException(this.res.getString("msgPackInDepositInAnotherBU"));
					}
				}
			}
		}
		return uniqueORPack;
	}

	/**
	 * true for null or for any pool item other than 3.
	 */
	public boolean uniqueItemIsNotORPack(UniqueORPack uniqueORPack) {
		if (uniqueORPack == null || uniqueORPack.getPoolItem() != 3) {
			return true;
		}
		return false;
	}
	
	//---------------------------------------------END MAIN METHODS FOR EXPOSE METHODS----------------------------------------------------------
		
	 
	//////////////////////////////////
	//-------private classes---------//
	//////////////////////////////////
	
	@SuppressWarnings("serial")
	private class ProcessException extends Exception {
		/**
		 * Used only inside sendCustomsFile to end the flow with a localized message; its catch
		 * shows that message and msgProcessStopped on the callback and logs nothing.
		 */
		public ProcessException(String message) {
			super(message);
		}
	}
}
