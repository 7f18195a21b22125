/*
 * Reads and writes stop rows of route controls in the STOP table, and the delivery signature of a
 * stop in DELIVERYSIGNATURE, as the Stop persistence delegate. The constructor fills the inherited
 * CREATE, STORE, LOAD, REMOVE and lock statements, and createOrStore and loadInfo bind and read
 * them by column position, so a column list and its binding code must always change together. Each
 * method takes its connection from Transaction.getConnection(), so its statements join the
 * caller's transaction, and many of them pass SQL errors to ExceptionHandlerServer.handle instead
 * of throwing them. createStopsForRouteControl and createStopForCustomer generate stops from route
 * stops and then relink packing notes and client delivery notes through the delegate fields. The
 * query methods filter on stop status values 0, 2, 3 and 4 and on module switches and settings
 * read from AppServer, and several follow the MOVEDTOSTOP_ID links between moved stops.
 */
package obvatia.dal.billing;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.util.SelectionCriteria;
import java.sql.ResultSet;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.exceptions.ExhaustedResultSetException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import obvatia.bl.contract.Contract;
import obvatia.bl.customer.Currency;
import obvatia.dal.contract.IPDContract;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Status;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import java.util.List;

/**
 * Declared final and bound to Stop through PersistenceDelegate. create(PreparedStatement, Stop,
 * long) and store(PreparedStatement, Stop, long) both forward to createOrStore, and loadInfo maps
 * one LOAD row back onto a Stop, so those three methods hold the single-stop column mapping of the
 * class.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
	/**
	 * Source of the route stops a route control is generated from, and of the delivery scheme of
	 * each route stop; only createStopsForRouteControl reads it.
	 */
	private IPDRouteStop pdRouteStop;
	/**
	 * Called before a stop is removed, to update straight even return records that point at it.
	 * Stop generation also asks it whether a customer who is not visited still needs a stop to
	 * pick up returns.
	 */
	private IPDStraightEvenReturn pdStraightEvenReturn;
	/**
	 * Used by loadDetails to fill the short customer information of a stop that has already been
	 * loaded.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Writes the temporary REPORTPARAM rows that replace a long IN list in
	 * getStopsForLinkOrdersToRouteControl.
	 */
	private IPDReportParam pdReportParam;
 
    /**
     * Checks whether packing notes exist for a customer, route and date, and relinks those notes
     * to newly generated stops, either one stop at a time or in bulk.
     */
    private IPDPackingNote pdPackingNote;
    /**
     * Relinks client delivery notes to newly generated stops, in step with the packing note
     * updates.
     */
    private IPDClientDeliveryNote pdClientDeliveryNote;
 
	
	/**
	 * Built from LOADBLOB and STOREBLOB, it reads and writes the SIGNATURE column of
	 * DELIVERYSIGNATURE keyed by stop id. createStopSignature writes the image through it only
	 * after the row has been inserted or updated.
	 */
	private final BlobPDHelper blobHelper;

	/**
	 * Writes the signature image into a DELIVERYSIGNATURE row that already exists. This is why
	 * createStopSignature inserts or updates the row first and only then stores the image.
	 */
	private static final String STOREBLOB = "update DELIVERYSIGNATURE set SIGNATURE = ? where STOP_ID = ? ";	
	
	
	/**
	 * Used when the signature row already exists. Its eight placeholders are bound in this column
	 * order, ending with the stop id of the WHERE clause.
	 */
	private final String STORESIGNATURE_ORACLE  = "update DELIVERYSIGNATURE set PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?,BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ?  where STOP_ID = ? ";
	
	/**
	 * Reads the signature image of one stop. It is handed to blobHelper together with STOREBLOB.
	 */
	private static final String LOADBLOB = "select SIGNATURE from DELIVERYSIGNATURE where STOP_ID = ? ";
	
	/**
	 * Inserts a signature row with an empty_blob() placeholder in SIGNATURE so that the image can
	 * be streamed in afterwards through STOREBLOB. The ten placeholders are bound in the listed
	 * column order, with no placeholder for SIGNATURE.
	 */
	private final String CREATE_ORACLE = "insert into DELIVERYSIGNATURE(STOP_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP,  GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) values (?, ?, empty_blob(), ?, ?, ?, ?, ?, ?, ?, ?)"; 

	/**
	 * Formats the time part of the log file name written by createStopForCustomer: year, month and
	 * day, an underscore, the hours, a literal h and the minutes. The formatter is a single static
	 * instance shared by all calls.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	/**
	 * Sets the SQL text that the base class uses to create, store, load, remove and lock a single
	 * stop, then builds the signature blob helper. The column order of CREATE and STORE is the
	 * binding order in createOrStore, and the column order of LOAD is the reading order in
	 * loadInfo.
	 */
	public PDStop() {
	
		// Has 26 columns and 26 placeholders. stop_id comes first because createOrStore binds the
		// new id ahead of all other values, and does so only when creating.
		CREATE = "insert into STOP (stop_id, routecontrol_id, routestop_id, customer_link_id, stopnumber, arrivaltime " + 
		"\t, departuretime, travelminutes, visitminutes, routelistinstructions, systemuser_id, timestamp " + 
		"\t, movedtostop_id, status, chargedeliveryfee, reasoncode_id, containerno, soilcountstartdate, inscanStartDate  , services, deliverypoint_id, contactperson_id, stoptype, scrutinystatus, emailstatuscntusagerpt, pdfdoccntrpt) " +
		"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		
		// Sets the same 25 columns as CREATE, without stop_id, followed by the stop_id of the
		// WHERE clause, which createOrStore binds last when storing.
		STORE =	"update STOP set routecontrol_id = ?, routestop_id = ?, customer_link_id = ?, stopnumber = ?,  " +
		"\tarrivaltime = ?, departuretime = ?, travelminutes = ?, visitminutes = ?, routelistinstructions = ?, systemuser_id = ?,  " +
		"\ttimestamp = ?, movedtostop_id = ?, status = ?, chargedeliveryfee = ?, reasoncode_id = ? , containerno = ?, soilcountstartdate = ?, inscanStartDate = ?, services = ?,  " +
		"deliverypoint_id = ?, contactperson_id = ?, stoptype = ?, scrutinystatus = ?, emailstatuscntusagerpt = ?, pdfdoccntrpt = ?  where stop_id = ?";

		
		// Column 1 is stop_id, and the mapping in loadInfo starts at column 2. With the BAGTAGS
		// module on, loadInfo replaces this text with a longer query that appends the unloading
		// and sorting status and six bag tag counts.
		LOAD = "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime " + 
		"\t, A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp " + 
		"\t, A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate  " + ", A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt  from STOP A where stop_id = ? ";
		
		REMOVE = "delete from STOP where stop_id = ?";

		// FOR UPDATE keeps the stop row locked until the surrounding transaction ends, while
		// returning its last user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP where stop_id = ? for update";
	
		// In both statements the stop id is the only key placeholder: first in LOADBLOB, and
		// second in STOREBLOB after the image.
		blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);	
	
	}

	/**
	 * Builds a DeliverySignature that holds only the stop id, the person identification and the
	 * image, then hands it to the full variant. GPS fields, barcode and scan data are left as a
	 * new DeliverySignature has them.
	 */
	@Override
	public void createStopSignature(long stopID, String personIdentification, InternalImage signature) throws ServerArchipelException {       
		
		//Delivery Signature object creation
		DeliverySignature delivSign = new DeliverySignature();
		
		//Stop object creation with stop ID
		delivSign.setStop(new Stop(stopID));
		
		//Setting Person Identification
		delivSign.setPersonIdentification(personIdentification);
		
		//Setting Signature
		delivSign.setSignature(signature);
		
		createStopSignature(delivSign);		
		
	}
	
	
	/**
	 * Inserts the signature row of a stop. If the insert fails, it updates the existing row by
	 * merging new and stored values, and it finally writes the image when one is given. The stop
	 * id from delivSig.getStop() is the row key, and the current system user and call time are
	 * written only by the insert.
	 */
	@Override
	public void createStopSignature(DeliverySignature delivSig) throws ServerArchipelException {       
		Connection conn = null;
		PreparedStatement stmt = null;
		
		// Taken once, before the insert, so the TIMESTAMP column records the time of the call.
		Timestamp currentDateNow = new Timestamp( System.currentTimeMillis() );
		
		try {
			
			conn = Transaction.getConnection();
			// Running placeholder index. The insert binds ten values, positions 1 to 10, in the
			// column order of CREATE_ORACLE.
			int idx = 1;
		
			
			try {
				
				//Created Signature
				stmt = conn.prepareStatement(CREATE_ORACLE);
				// Positions 1 to 4 are the stop id, person identification, current system user and
				// call time. SIGNATURE has no placeholder because the insert writes empty_blob()
				// into it.
				stmt.setLong(idx++, delivSig.getStop().getID());
				stmt.setString(idx++, delivSig.getPersonIdentification());
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++,currentDateNow);
			
				
				// GPS time, GPS width, GPS length and barcode are bound as VARCHAR NULLs when
				// absent, so the placeholder count stays at ten either way.
				if( delivSig.getGpsTime() != null )
					stmt.setString(idx++, delivSig.getGpsTime());
				else
					stmt.setNull(idx++, Types.VARCHAR);
			
				
				if( delivSig.getGpsWidth() != null )
					stmt.setString(idx++, delivSig.getGpsWidth());
				else
					stmt.setNull(idx++, Types.VARCHAR);
			
				
				if( delivSig.getGpsLength() != null )
					stmt.setString(idx++, delivSig.getGpsLength());
				else
					stmt.setNull(idx++, Types.VARCHAR);
			
				
				if( delivSig.getBarcode() != null )
					stmt.setString(idx++, delivSig.getBarcode());
				else
					stmt.setNull(idx++, Types.VARCHAR);
				
				
				// The boolean flag is stored as the single character Y or N.
				stmt.setString(idx++, delivSig.isScannedYN()?"Y":"N");
			
				
				stmt.setTimestamp(idx++,delivSig.getScanTimestamp());
			
				
				// A second signature for the same stop raises a duplicate key error here, which
				// sends control to the merge update below.
				stmt.execute();
				
			}
			catch (SQLException sqle)
			{
				
				//Insert failed: update the existing DELIVERYSIGNATURE row, merging the new values with the stored ones
				
				DeliverySignature existingDeliverySignature = getDeliverySignatureByStopID(delivSig.getStop().getID());
				
				// The merge first reads the stored row through getDeliverySignatureByStopID on the
				// same connection. It then closes the failed insert statement and reuses stmt for
				// STORESIGNATURE_ORACLE.
				try
				{
					stmt.close();
					
					//Attempting to perform the update again
					stmt = conn.prepareStatement(STORESIGNATURE_ORACLE);
					
					// Update placeholders restart at 1: person identification, GPS time, GPS
					// width, GPS length, barcode, scanned flag, scan timestamp, and the stop id of
					// the WHERE clause.
					idx = 1;
				
					// A new person identification wins when it is neither null nor empty.
					// Otherwise the stored value is written back, and with a stored null the
					// column becomes NULL. Example: new "" with stored value A writes A.
					if( !(delivSig.getPersonIdentification()==null || delivSig.getPersonIdentification().equals("")) )
						stmt.setString(idx++, delivSig.getPersonIdentification() );
					else
					{
						if( existingDeliverySignature.getPersonIdentification() != null )
							stmt.setString(idx++, existingDeliverySignature.getPersonIdentification() );	
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}
				
					
					// GPS time, GPS width, GPS length, barcode and scan timestamp follow the
					// reverse rule: a stored value is kept, and a new value only fills a stored
					// null. Example: stored null with new 1205 writes 1205; stored 1100 with new
					// 1205 keeps 1100.
					if( existingDeliverySignature.getGpsTime() != null )
						stmt.setString(idx++, existingDeliverySignature.getGpsTime());	//use existing value
					else
					{
						//else use new value if it is not null
						if( delivSig.getGpsTime() != null)
							stmt.setString(idx++, delivSig.getGpsTime());
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}
				
					
					if( existingDeliverySignature.getGpsWidth() != null )
						stmt.setString(idx++, existingDeliverySignature.getGpsWidth());	//use existing value
					else
					{
						//else use new value if it is not null
						if( delivSig.getGpsWidth() != null)
							stmt.setString(idx++, delivSig.getGpsWidth());
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}				
					
					
					if( existingDeliverySignature.getGpsLength() != null )
						stmt.setString(idx++, existingDeliverySignature.getGpsLength());	//use existing value
					else
					{
						//else use new value if it is not null
						if( delivSig.getGpsLength() != null)
							stmt.setString(idx++, delivSig.getGpsLength());
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}				
				
					if( existingDeliverySignature.getBarcode() != null )
						stmt.setString(idx++, existingDeliverySignature.getBarcode());	//use existing value
					else
					{
						//else use new value if it is not null
						if( delivSig.getBarcode() != null)
							stmt.setString(idx++, delivSig.getBarcode());
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}				
	
					// The scanned flag can only move from N to Y. A stored Y stays Y, and a stored
					// N takes the new flag.
					if( existingDeliverySignature.isScannedYN() )
						stmt.setString(idx++, "Y");
					else
					{
						stmt.setString(idx++, delivSig.isScannedYN()?"Y":"N");
					}
					
					if( existingDeliverySignature.getScanTimestamp() != null )
						stmt.setTimestamp(idx++, existingDeliverySignature.getScanTimestamp() );	//use existing value
					else
					{
						//else use new value if it is not null
						if( delivSig.getScanTimestamp() != null )
							stmt.setTimestamp(idx++, delivSig.getScanTimestamp() );
						else						
							stmt.setNull(idx++, Types.TIMESTAMP); 							
					}
					
					// The stop id goes last, as placeholder 8, into the WHERE clause.
					stmt.setLong(idx++, delivSig.getStop().getID() );

					stmt.execute();
				
				}
				catch (SQLException sqle2)
				{
						// An error in the merge update is rethrown to the outer catch, so the
						// original insert error is then never examined.
						throw sqle2;
				}
			
				// After a successful merge, the insert error is swallowed only when its error code
				// is one of the two duplicate-key codes. Any other code is rethrown, even though
				// the update has already run.
				if( sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX && sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED )
					throw sqle;
			}

			// The image is written only when the signature carries one, in both the insert path
			// and the merge path. Without an image, SIGNATURE keeps its previous content, which
			// after a fresh insert is the empty BLOB.
			if (delivSig.getSignature() != null)
				blobHelper.storeBlob(delivSig.getStop().getID(), delivSig.getSignature().getInternalImageData()); 
			
		}
		catch(SQLException | ServerArchipelException ex)
		{
			// SQL errors and the delegate errors raised by the blob helper or by
			// getDeliverySignatureByStopID all arrive here.
			ExceptionHandlerServer.handle(ex);					
		}
		finally {
			// Only the statement is closed; the connection belongs to the surrounding transaction.
			DbUtils.close(stmt);
		}
	}



	/**
	 * Runs before a stop row is deleted, so straight even return records that refer to the stop
	 * are updated while the stop still exists.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

		pdStraightEvenReturn.updateRecordsForDeletedStop(id);

	}

	/**
	 * Handheld export without the navigation street and house columns.
	 */
	@Override
	public ArrayList loadStopInfoForHHT(RouteControl rc, boolean loadInfoPDAEU) throws ServerArchipelException {

		return loadStopInfoForHHT(rc, loadInfoPDAEU, false);

	}

    /**
     * Load stop information for handhelds.
     *
     * @param rc RouteControl whose stops are loaded
     * @param loadInfoPDAEU also load survey, contact person and call information
     * @param loadNavFields also load the navigation street and house fields
     */
    @Override
    public ArrayList loadStopInfoForHHT(RouteControl rc, boolean loadInfoPDAEU, boolean loadNavFields) throws ServerArchipelException {
        // One main query is opened. In the extended handheld mode, three detail statements are
        // also opened and executed again for every stop read.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtDetail = null; // CUSTOMERSURVEYTYPE
        PreparedStatement stmtCP = null; // CONTACTPERSON
        PreparedStatement stmtCall = null; // CONTACT
        ResultSet rs = null;
        ResultSet rsDetail = null;
        ResultSet rsCP = null;
        ResultSet rsCall = null;
        ArrayList al = null;
        try {
            // The outer joins here will assure that stops without CUSTOMERRANKING, DELIVERYPOINT, CONTACTPERSON will be loaded.
            String sqlStatement = "select S.STOP_ID, S.ROUTESTOP_ID, S.STOPNUMBER, S.ARRIVALTIME, S.DEPARTURETIME, "
                    + "S.TRAVELMINUTES, S.VISITMINUTES, S.ROUTELISTINSTRUCTIONS, S.SYSTEMUSER_ID, S.TIMESTAMP, "
                    + // 10
                    "S.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, CUST.NAME, CUST.VISITADDRESS_ID, " + "ADDR.STREET, ADDR.STREET2, ADDR.CITY, "
                    + "ADDR.STATE, ADDR.ZIPCODE, CP.CONTACTPERSON_ID, " + // 20
                    "CP.NAME, CP.PHONE, CP.MOBILEPHONE, CUST.SIGNATUREREQUIRED, CUST.LOCKERMANAGEMENT , RS.ROUTELISTINSTRUCTIONS, " + // 26
                    "S.STATUS, " + "  CR.CUSTOMERRANKING_ID, CR.RANKING , " + "S.DELIVERYPOINT_ID , " + // 30
                    "CRI.ROUTEDESCRIPTION , " + // 31
                    "S.REASONCODE_ID  , " + "CUST.SUPPRESSPRINTDELNOTE, " + "DP.DELIVERYADDRESS_ID, " + "ADRD.STREET, ADRD.STREET2,"
                    + " ADRD.CITY, " + "ADRD.STATE, " + "ADRD.ZIPCODE, " + " CC.CODE , " + // 40
                    "RS.STOPTYPE, " + // 41
                    " cust.phoneno, " + "cust.routeassistantonsitesoilscan, " + "cust.chargeresidualvalue " // 44
                    + (loadNavFields ? ", rtrim(substr(extract_housenr(ADDR.address_id,CC.code),1,30)),   rtrim(substr(extract_housenr(ADDR.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADDR.address_id,CC.code),36,6)),  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),1,30)),   rtrim(substr(extract_housenr(ADRD.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),36,6))" : "")
                    + " , CUST.states_id, " + "CUST.chargelosscharge, " + "CUST.paymentmethod, " + " " + " CP2.CONTACTPERSON_ID, CP2.NAME, CP2.PHONE, CP2.MOBILEPHONE, CBI.FULLPAYMENTONDELIVERY\n" + "  from STOP S\n"
                    + "  left outer join CONTACTPERSON CP2\n" + "\t \t\ton S.CONTACTPERSON_ID = CP2.CONTACTPERSON_ID\n" + "  left outer join (ROUTESTOP RS \n"
                    + "    left outer join CONTACTPERSON CP  \n" + "         on (RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) )\n"
                    + "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID \n" + "  left outer join(DELIVERYPOINT DP\n"
                    + "  left outer join ADDRESS ADRD\n" + "    on DP.DELIVERYADDRESS_ID = ADRD.ADDRESS_ID) on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID, CUSTOMER CUST\n"
                    + "  left outer join customerrouteinfo cri\n" + "    on cri.customer_id = cust.customer_id\n" + "  left outer join customerranking cr\n"
                    + "    on cr.customerranking_id = cust.customerranking_id\n" + "\t left outer join(CUSTOMERBILLINGINFO CBI\n" + "  left outer join CUSTOMER C1\n"
                    + "    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CBI.CUSTOMER_ID = CUST.DEBTOR_ID, ADDRESS ADDR,\n" + " COUNTRY CC\n"
                    + " where S.ROUTECONTROL_ID = ?\n" + "   and S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" + "   and CUST.VISITADDRESS_ID = ADDR.ADDRESS_ID\n"
                    + "   and S.STATUS != ?\n" + "   and S.STATUS != ?\n" + "   AND CC.COUNTRY_ID = CUST.COUNTRY_ID\n" + " order by S.STOPNUMBER\n";

            // The column positions below shift by four after column 44 when loadNavFields adds the
            // navigation columns. State, loss charge and payment method are read at 45 to 47 or 49
            // to 51, and the stop's contact person and full payment flag at 48 to 52 or 52 to 56.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            // stop statuses that are excluded
            stmt.setLong(2, 1L);
            stmt.setLong(3, 2L);
            // In the extended mode the three detail statements are prepared once here and rebound
            // inside the loop, with one execution each per stop.
            if (loadInfoPDAEU) {
                // Finds any survey of the customer that is due on or before the driving date and
                // whose survey type is exported to the route assistant. Only whether a row exists
                // matters.
                stmtDetail = con
                        .prepareStatement("select  CST.CUSTOMERSURVEYTYPE_ID  from CUSTOMERSURVEYTYPE CST , surveyType where  CST.CUSTOMER_ID = ? and   CST.NEXTSURVEYDATE <= ? and surveyType.surveyType_id = CST.surveyType_id and    surveyType.EXPORTTOROUTEASSISTANT = 'Y' ");
                // Loads the active contact persons of the customer with their function id;
                // functions are completed later by the generic loader.
                stmtCP = con.prepareStatement(" SELECT CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.PHONE, CP.MOBILEPHONE, \n"
                        + "       CPF.CONTACTPERSONFUNCTION_ID\n" + "       FROM CONTACTPERSON CP , CONTACTPERSONFUNCTION CPF WHERE\n"
                        + "       CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID \n" + "       AND CP.ACTIVE = 'Y' \n"
                        + "       AND CP.CUSTOMER_ID  = ?");
                // Loads the customer's CONTACT rows flagged for the route list whose new date is
                // on or before the driving date, leaving out rows with status 4. The contact
                // person is outer-joined, and the category is inner-joined.
                stmtCall = con.prepareStatement(" SELECT C.CALLNUMBER, C.FOLLOWUPNOTES, C.NEWDATE, C.STATUS, C.CONTACTNOTES , C.CONTACTPERSON_ID,\n"
                        + " C.CONTACTCATEGORY_ID , CC.CODE, CP.CONTACTPERSONNUMBER \n"
                        + " FROM CONTACT C left outer join contactperson cp on (cp.contactperson_id = c.contactperson_id )\n"
                        + "     , CONTACTCATEGORY CC  WHERE \n" + "     C.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID AND \n" + "     C.CUSTOMER_LINK_ID  = ? AND \n"
                        + "       C.STATUS <> 4 AND C.SHOWONROUTELIST = ? and C.NEWDATE <= ? ");
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, used here as the initial capacity; the list
            // grows as rows are added.
            al = new ArrayList<Stop>(rs.getFetchSize());
            while (rs.next()) {
                // The route stop id in column 2 is checked with wasNull, because getLong returns 0
                // for SQL NULL.
                Stop stop = new Stop(rs.getLong(1));
                long id = rs.getLong(2);

                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id));
                }
                stop.setStopNumber(rs.getInt(3));
                stop.setArrivalTime(rs.getTime(4));
                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setSystemUserID(rs.getLong(9));
                stop.setTimestamp(rs.getTimestamp(10));

                stop.setCustomer(new Customer(rs.getLong(11)));
                stop.getCustomer().setNumber(rs.getLong(12));
                stop.getCustomer().setName(rs.getString(13));
                // The stop type in column 41 comes from the route stop row and is stored only when
                // the stop has a route stop.
                if (stop.getRouteStop() != null) {
                    stop.getRouteStop().setStopType(rs.getInt(41));
                }
                long idDP = rs.getLong(30);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(idDP));
                }
                // When the stop's delivery point has a delivery address (column 34), that address
                // is filled and the customer's visit address is not loaded. Otherwise the visit
                // address in columns 14 to 19 is used. The navigation columns follow the same
                // choice: 45 and 46 for the visit address, 47 and 48 for the delivery address.
                if (rs.getString(34) == null) {
                    stop.getCustomer().setVisitAddress(new Address(rs.getLong(14)));
                    stop.getCustomer().getVisitAddress().setStreet(rs.getString(15));
                    stop.getCustomer().getVisitAddress().setStreet2(rs.getString(16));
                    stop.getCustomer().getVisitAddress().setCity(rs.getString(17));
                    stop.getCustomer().getVisitAddress().setState(rs.getString(18));
                    // A NULL zip code is stored as an empty string, so the address carries ""
                    // instead of null.
                    String zipCode = rs.getString(19);
                    if (rs.wasNull()) {
                        stop.getCustomer().getVisitAddress().setZipCode("");
                    } else {
                        stop.getCustomer().getVisitAddress().setZipCode(zipCode);
                    }
                    if (loadNavFields) {
                        stop.setStreetNav(rs.getString(45));
                        stop.setHouseNav(rs.getString(46));
                    }
                } else {
                    // This branch relies on a non-null delivery point. That holds because column
                    // 34 comes from the delivery point joined on the same id as column 30, which
                    // set it above.
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(34)));
                    stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(35));
                    stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(36));
                    stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(37));
                    stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(38));
                    String zipCode = rs.getString(39);
                    if (rs.wasNull()) {
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode("");
                    } else {
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
                    }
                    if (loadNavFields) {
                        stop.setStreetNav(rs.getString(47));
                        stop.setHouseNav(rs.getString(48));
                    }
                }
                // The contact person set on the stop itself (CP2) takes precedence. Only when the
                // stop has none is the route stop's contact person from columns 20 to 23 used;
                // with neither, the stop keeps no contact person.
                id = loadNavFields ? rs.getLong(52) : rs.getLong(48);
                if (!rs.wasNull()) {
                    stop.setContactPerson(new ContactPerson(id));
                    stop.getContactPerson().setName(loadNavFields ? rs.getString(53) : rs.getString(49));
                    stop.getContactPerson().setPhone(loadNavFields ? rs.getString(54) : rs.getString(50));
                    stop.getContactPerson().setMobilePhone(loadNavFields ? rs.getString(55) : rs.getString(51));
                } else {
                    id = rs.getLong(20);
                    if (!rs.wasNull()) {
                        stop.setContactPerson(new ContactPerson(id));
                        stop.getContactPerson().setName(rs.getString(21));
                        stop.getContactPerson().setPhone(rs.getString(22));
                        stop.getContactPerson().setMobilePhone(rs.getString(23));
                    }
                }

                // Extended handheld data: survey flag, active contact persons, calls for the route
                // list and customer ranking.
                if (loadInfoPDAEU) {
                    stmtDetail.setLong(1, stop.getCustomer().getID());
                    stmtDetail.setDate(2, rc.getDrivingDate());

                    // The previous stop's result set is closed before the statement runs again, so
                    // at most one result set per detail statement is open.
                    if (rsDetail != null) {
                        rsDetail.close();
                    }
                    rsDetail = stmtDetail.executeQuery();
                    // One matching survey row is enough to flag the stop.
                    if (rsDetail.next()) {
                        stop.setSatisfacSurvey(true);
                    } else {
                        stop.setSatisfacSurvey(false);
                    }

                    stmtCP.setLong(1, stop.getCustomer().getID());
                    if (rsCP != null) {
                        rsCP.close();
                    }
                    rsCP = stmtCP.executeQuery();
                    ArrayList<ContactPerson> cpList = new ArrayList<ContactPerson>();
                    while (rsCP.next()) {
                        ContactPerson cp = new ContactPerson(rsCP.getLong(1));
                        cp.setContactPersonNumber(rsCP.getInt(2));
                        cp.setName(rsCP.getString(3));
                        cp.setPhone(rsCP.getString(4));
                        cp.setMobilePhone(rsCP.getString(5));
                        cp.setContactPersonFunction(new ContactPersonFunction(rsCP.getLong(6)));
                        // Each function is filled through the generic loader, which costs one
                        // extra query per contact person.
                        genericLoadInfo(cp.getContactPersonFunction());
                        cpList.add(cp);
                    }
                    stop.setContactPersons(cpList);

                    // Placeholder 2 fixes SHOWONROUTELIST to Y, and placeholder 3 limits the new
                    // date to the route control's driving date.
                    stmtCall.setLong(1, stop.getCustomer().getID());
                    stmtCall.setString(2, "Y");
                    stmtCall.setDate(3, rc.getDrivingDate());
                    if (rsCall != null) {
                        rsCall.close();
                    }
                    rsCall = stmtCall.executeQuery();
                    ArrayList<Contact> callList = new ArrayList<Contact>();
                    while (rsCall.next()) {
                        Contact call = new Contact();
                        call.setCallNumber(rsCall.getLong(1));
                        call.setFollowUpNotes(rsCall.getString(2));
                        call.setNewDate(rsCall.getDate(3));
                        call.setStatus(rsCall.getInt(4));
                        call.setContactNotes(rsCall.getString(5));

                        // The contact person and category stay null when their id columns are
                        // NULL.
                        long cpID = rsCall.getLong(6);
                        if (!rsCall.wasNull()) {
                            call.setContactPerson(new ContactPerson(cpID));
                            call.getContactPerson().setContactPersonNumber(rsCall.getInt(9));
                        } else {
                            call.setContactPerson(null);
                        }
                        long ccID = rsCall.getLong(7);
                        if (!rsCall.wasNull()) {
                            call.setContactCategory(new ContactCategory(ccID));
                            call.getContactCategory().setCode(rsCall.getString(8));
                        } else {
                            call.setContactCategory(null);
                        }
                        callList.add(call);
                    }
                    stop.setCalls(callList);

                    // The ranking in columns 28 and 29 is only copied in the extended mode.
                    long idRanking = rs.getLong(28);
                    if (!rs.wasNull()) {
                        stop.getCustomer().setCustomerRanking(new CustomerRanking(idRanking));
                        stop.getCustomer().getCustomerRanking().setRanking(rs.getString(29));
                    }
                }
                // Y/N columns become booleans: anything other than Y, including NULL, counts as
                // false.
                stop.getCustomer().setSignatureRequired("Y".equals(rs.getString(24)));
                stop.getCustomer().setLockerManagement("Y".equals(rs.getString(25)));
                stop.setStatus(rs.getInt(27));

                // A placeholder route info with id -1 carries only the route description from
                // column 31.
                stop.getCustomer().setCustomerRouteInfo(new CustomerRouteInfo(-1));
                stop.getCustomer().getCustomerRouteInfo().setRouteDescription(rs.getString(31));
                long idReason = rs.getLong(32);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(idReason));
                } else {
                    stop.setReasonCode(null);
                }

                stop.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(33)));

                // Only the country code is known here, so the id is -1 and the description is
                // empty.
                stop.getCustomer().setCountry(new Country(-1, rs.getString(40), ""));
                stop.getCustomer().setPhoneNo(rs.getString(42));
                stop.getCustomer().setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(43)));
                // A fresh billing info object, of which only the full payment flag is set further
                // down.
                stop.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
                stop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(44)));
                // The navigation columns push the remaining columns four positions to the right,
                // so the indexes differ between the two branches.
                if (loadNavFields) {
                    stop.getCustomer().setStates(new States(rs.getLong(49)));
                    stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(50)));
                    stop.getCustomer().setPaymentMethod(rs.getInt(51));
                    stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(56)));
                } else {
                    stop.getCustomer().setStates(new States(rs.getLong(45)));
                    stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(46)));
                    stop.getCustomer().setPaymentMethod(rs.getInt(47));
                    stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(52)));
                }

                // Every stop references the RouteControl instance that was passed in, not a copy
                // of it.
                stop.setRouteControl(rc);
                al.add(stop);
            }
        } catch (Exception e) {
            // Any exception, including a runtime one, goes to the handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // All six result sets and statements are closed, and a failure while closing is also
            // passed to the handler.
            try {
                DbUtils.close(rs, stmt);
                if (rsDetail != null) {
                    rsDetail.close();
                }
                if (stmtDetail != null) {
                    stmtDetail.close();
                }
                if (rsCP != null) {
                    rsCP.close();
                }
                if (stmtCP != null) {
                    stmtCP.close();
                }
                if (rsCall != null) {
                    rsCall.close();
                }
                if (stmtCall != null) {
                    stmtCall.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // The stops come back in stop number order.
        return al;
    }

    /**
     * Load stop information for handhelds.
     *
     * @param routeControlID id of the RouteControl whose stops are loaded
     */
    @Override
    public ArrayList loadStopInfoForHHT(long routeControlID) throws ServerArchipelException {
        // The RouteControl built here holds only the id. That is enough, because the extended
        // mode, which reads its driving date, is switched off.
        return loadStopInfoForHHT(new RouteControl(routeControlID), false);
    }

    @Override
    public ArrayList<Stop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Full stop data, with no route control filter and no settlement data.
        return getCollection(sc, false, -1, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException {
        // Same call with the invoice header count switched off.
        return getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, false);
    }

  /**
   * Loads the stops matching the criteria. When a route control is given, the stops are
   * filtered on whether they are to be delivered on that route control's driving date.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive)
    throws ServerArchipelException {

    // Builds one SELECT from pieces. The column list depends on minimalInfo, settlement, the route
    // control filter and two modules, and the WHERE clause may add the to-be-delivered filter and
    // the criteria of sc. The reading loop below must consume columns in exactly the order they
    // were appended here.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; ResultSet rs = null; ArrayList al = null;
    // These are filled only when a route control is given, and feed the to-be-delivered filter.
    Date drivingDate = null; long yearNo = 0, weekNo = 0, dayNo = 0, pnStatusID = -1, woStatusID = -1, inStatusID = -1;

    // A route control id above -1 switches on exactly one of the two filters, chosen by
    // isToBeDeliveredStop.
    boolean filterToBeDelivered = (deliveredForRcID > -1) && (isToBeDeliveredStop == true);
    boolean filterNotToBeDelivered = (deliveredForRcID > -1) && (isToBeDeliveredStop == false);
    // This setting decides whether the invoice header condition becomes part of the filter. The
    // isSettlementActive parameter separately decides whether the invoice count column is
    // selected.
    boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
    boolean hasKNT = AppServer.getInstance().hasModule("KNT");
    boolean hasROUTESORTING = AppServer.getInstance().hasModule("ROUTESORTING");
    // With the ROUTESORTING module on, a value of 2 adds the route stop code column.
    int ssRouteCodeCheck = AppServer.getIntSettingValue("ROUTECODECHECK");



    try {

      // A value of 3 selects the count-based standard delivery check in the filter. Any other
      // value selects the NOT EXISTS variant, which also honours temporary delivery stops.
      int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(
              getSession().getCurrentBusinessUnit().getPlant(),
              "DELETENOTVISITEDSTOPS");

      // The route control's driving date is loaded first. Its ABS day of week, week number and
      // year are bound into the filter later.
      if (deliveredForRcID > -1) {
        SelectionCriteria mySc = new SelectionCriteria();
        mySc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(deliveredForRcID), 9);

        String sqlStatement =
          " SELECT DRIVINGDATE " +
          "   FROM ROUTECONTROL RC " +
          "  WHERE RC.ROUTECONTROL_ID = ? ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, deliveredForRcID);
        rs = stmt.executeQuery();

        if (rs.next()) {
          drivingDate = rs.getDate(1);
          dayNo = ABSUtil.getABSDayOfWeek(drivingDate);
          weekNo = ABSUtil.getWeekNumber(drivingDate);
          yearNo = ABSUtil.getYearNumber(drivingDate);
        }
        else {
          // A missing route control is reported as NO_DATA_FOUND through the handler in the outer
          // catch.
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // The lookup statement is closed before stmt is reused for the main query.
        DbUtils.close(rs, stmt);

        // Packing note, work order and invoice status ids are looked up by type and code for the
        // session locale. A document in any other status keeps the route stop half of the
        // not-to-be-visited test from matching.
        pnStatusID = AppServer.getInstance().getStatusID("PN", "40", super.getSession().getLocale()); 
        woStatusID = AppServer.getInstance().getStatusID("WO", "40", super.getSession().getLocale());
        inStatusID = AppServer.getInstance().getStatusID("IN", "3", super.getSession().getLocale());
      }

      String sqlStatement = null; 
      // The minimal variant selects only the id, stop number, customer number and name, and the
      // rows are mapped to StopVO objects.
      if ( minimalInfo) 
        sqlStatement = "SELECT  A.STOP_ID, A.STOPNUMBER, B.CUSTOMERNUMBER, B.NAME ";
      else
      {
        // Full variant. The six BAGTAG counts give generated, processed, received, sorted,
        // to-be-returned and to-be-returned-sorted bags, from which three differences are computed
        // when reading. NVL prefers the route stop's type over the stop's own.
        sqlStatement =
          "SELECT  A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, " +
          "A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS," +
          "A.SYSTEMUSER_ID, A.TIMESTAMP, " +
          "B.CUSTOMERNUMBER, B.NAME, B.DATEINACTIVE, B.routeassistantonsitesoilscan, B.visitaddress_id, " +
          "C.STREET, C.CITY, C.ZIPCODE, C.COUNTY, C.STREET2, " +
          "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, " +
          "RS.DATEACTIVE, RS.DATEINACTIVE, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.DELIVERYPOINT_ID, " +
          " DP.CODE ,DP.DESCRIPTION, D.ADDRESS_ID,D.STREET, D.CITY, D.ZIPCODE, D.COUNTY, D.STREET2 , A.REASONCODE_ID , RC.CODE ," +
          " B.COMMUNICATIONMETHOD_ID, CM.CODE, A.CONTAINERNO, A.SOILCOUNTSTARTDATE, A.INSCANSTARTDATE, CR.RANKING, A.SERVICES , A.UNLOADINGSTATUS, A.SORTINGSTATUS," +
          " (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' )," +
          " (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') AND BT.EXTRABAG = 'N' )," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)," +
          " NVL(RS.STOPTYPE, A.STOPTYPE), A.SCRUTINYSTATUS, A.CONTACTPERSON_ID, "+
          "CP.CONTACTPERSONNUMBER, CP.NAME, (select count(1) from packingnote pn where pn.stop_id = A.stop_id) ";
      }

      // Count the invoice headers of the route control and customer of each stop.
      if (isSettlementActive) {
        sqlStatement = sqlStatement +
          ", (SELECT COUNT(*) " +
          "          FROM INVOICEHEADER IH " +
          "         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID " +
          "           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ";
      }

      // The non-business-day flag column has its own two placeholders, and these are the first
      // values bound when a route control is given.
      if (deliveredForRcID > -1) {
      sqlStatement = sqlStatement +
          ", CASE WHEN EXISTS(" +
          "     SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?" +
          "  ) THEN 'Y' ELSE 'N' END ";
      }

      // KNT
      if (hasKNT) {
        // The email status column is present only with the KNT module, and it is read under the
        // same test.
        sqlStatement = sqlStatement +
            ", A.EMAILSTATUSCNTUSAGERPT ";
      }

      // ROUTESORTING
      if ( hasROUTESORTING && ssRouteCodeCheck == 2 ) {
        sqlStatement = sqlStatement + ", GETROUTESTOPCODE(A.ROUTESTOP_ID) ";
      }

      
      // The coordinates fall back from the delivery point's GPS values to its delivery address,
      // and then to the customer's visit address.
      sqlStatement = sqlStatement +
        "       , COALESCE(dp.gpslatitude, d.latitude, c.latitude)  " +
        "       , COALESCE(dp.gpslongitude, d.longitude, c.longitude)  ";
      
      // Route stop with route, delivery point with address, contact person and reason code are
      // outer-joined. Customer, ranking, communication method and visit address are joined through
      // the WHERE clause, so a stop whose customer has no communication method is not returned. RC
      // is the reason code alias here.
      sqlStatement = sqlStatement +
        "FROM STOP A " +
        "  left outer join  " +
        "    ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) " +
        "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
        " left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID)" +
        " on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
        " left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID " +
        "  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  " +        
        " , CUSTOMER B LEFT OUTER JOIN CUSTOMERRANKING CR ON B.CUSTOMERRANKING_ID=CR.CUSTOMERRANKING_ID, COMMUNICATIONMETHOD CM , ADDRESS C " +
       "WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID " +
        " AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ";

      // Describes stops that need no visit on the driving date: either the customer has a
      // non-business day then, or the stop has a route stop and none of these applies: a packing
      // note, work order or (with settlement) invoice in another status, a straight even return,
      // an active standard delivery line, both a merchandise delivery day and wearer inventory, or
      // a soil-counted product list.
      String sqlStatementNotToBeVisitedStops =
        "(      EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "+
        ") "+
        "OR( "+
        "    ( "+
        "      A.ROUTESTOP_ID IS NOT NULL "+
        "    ) "+
        "     AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM PACKINGNOTE PN "+
        "                    WHERE PN.STOP_ID = A.STOP_ID "+
        "                      AND PN.STATUS_ID <> ?) " +
        "    AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM WORKORDER WO "+
        "                   WHERE WO.STOP_ID = A.STOP_ID "+
        "                     AND WO.STATUS_ID <> ?) " +
        "          ) "+
        "    ) ";

      // The invoice header condition, with its extra placeholder, is included only when
      // SETTLEMENTACTIVE is on. Binding under the same test below keeps the positions aligned.
      if (settlementActive) {
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM INVOICEHEADER IH "+
        "                   WHERE IH.STOP_ID = A.STOP_ID "+
        "                     AND IH.STATUS_ID <> ?) "+
        "    ) ";
      }

      // Filter out the stops that have straight even return
      sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( " +
        "         NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID) " +
        "    )  ";

      // In this variant a standard delivery line applies unless a temporary delivery stop covers
      // the driving date. Coverage is by week range (also across a year end when the start week is
      // after the end week), by year-and-week range, or by start and end date. Its fourteen
      // placeholders are bound in the matching branch below.
      if (deleteNotVisitedStops != 3) {
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND("+
        "      NOT EXISTS( " +
        "       SELECT 1 " +
        "         FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO"+
        "        WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID"+
        "          AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"+
        "          AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID"+
        "          AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID"+
        "          AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)"+
        "          AND(SDL.DATEACTIVE <= ?)"+
        "          AND(SDL.DATEINACTIVE > ?)"+
        "          AND NOT EXISTS("+
        "                  SELECT 1"+
        "                  FROM TEMPORARYDELIVERYSTOP TDS"+
        "                  WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"+
        "                  AND("+
        "                     ("+
        "                       (" +
        "                         TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek" +
        "                         AND ? <= TDS.TemporaryStopEndWeek" +
        "                       ) OR (" +
        "                         TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek" +
        "                         AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek)" +
        "                       )" +
        "                     )"+
        "                     OR"+
        "                     ("+
        "                       (" +
        "                          (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear)" +
        "                         OR ? > TDS.TemporaryStopStartYear" +
        "                       )"+
        "                       AND "+
        "                        ("+
        "                         (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear)"+
        "                         OR ? < TDS.TemporaryStopEndYear"+
        "                       )"+
        "                     )"+
        "                     OR"+
        "                     ("+
        "                        (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?)"+
        "                     )"+
        "                  )"+
        "                )"+
        "            )"+
        "    ) ";
      }
      else {
        // In this variant both counts must be zero: active standard delivery lines matched on the
        // route stop's delivery point, and those among them that have no season or whose season
        // holds the week with a positive amount. It has five placeholders: four dates and the week
        // number.
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "   AND   ((SELECT count(1)\n" +
        "             FROM STANDARDDELIVERYLINE       SDL,\n" +
        "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
        "                  DISTRIBUTIONPOINT          DIP,\n" +
        "                  DELIVERYPOINT              DPO\n" +
        "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
        "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
        "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
        "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
        "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
        "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n " +
        "\t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
        "              AND (SDL.DATEACTIVE <= ? )\n" +
        "              AND (SDL.DATEINACTIVE > ?)) = 0) AND \n" +
        "        ((SELECT count(1)\n" +
        "             FROM STANDARDDELIVERYLINE       SDL,\n" +
        "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
        "                  DISTRIBUTIONPOINT          DIP,\n" +
        "                  DELIVERYPOINT              DPO\n" +
        "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
        "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
        "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
        "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
        "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
        "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n" +
        "                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
        "              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n" +
        "                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n" +
        "                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n" +
        "                                AND SK.WEEKNUMBER = ? )) AND\n" +
        "                  ((Select sum(SDA.Amount)\n" +
        "                       from StandardDeliveryAmount SDA\n" +
        "                      Where SDA.StandardDeliveryLine_ID =\n" +
        "                            SDL.StandardDeliveryLine_ID) > 0))))  = 0) ";
      }

      // The day placeholder takes the ABS day number of the driving date. The four date
      // placeholders check that the wearer inventory and the customer product list are valid on
      // the driving date.
      sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( "+
        "       NOT EXISTS( " +
        "             SELECT 1 " +
        "               FROM CUSTOMERDELIVERYDAY CDD " +
        "              WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID " +
        "                AND CDD.TYPEOFMERCHADISE = 2 " +
        "                AND CDD.DAY_ID = ? " +
        "           )" +
        "       OR NOT EXISTS( " +
        "             SELECT 1 " +
        "               FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE " +
        "                    left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID " +
        "                    left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID" +
        "              WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
        "                AND WE.WEARER_ID = W.WEARER_ID " +
        "                AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
        "                AND (" +
        "                    nvl(A.DELIVERYPOINT_ID, 0) = 0" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID" +
        "                    )" +
        "               AND WI.CIRCINVENTORY > 0" +
        "                AND WI.DATEACTIVE <= ?" +
        "                AND WI.DATEINACTIVE > ?" +
        "       )" +
        "     )" +
        "     AND( "+
        "       NOT EXISTS( SELECT 1 " +
        "                     FROM PRODUCTLISTPERCUSTOMER PLPC " +
        "                    WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID " +
        "                     AND PLPC.DATEACTIVE <= ? " +
        "                     AND PLPC.DATEINACTIVE > ? " +
        "                     AND PLPC.SOILCOUNTMETHOD <> 0" +
        "                ) " +
        "     ) ) ";

      // To be delivered means none of the not-to-be-visited conditions holds.
      if (filterToBeDelivered) {
        sqlStatement = sqlStatement.concat (
          " AND NOT( " +
          sqlStatementNotToBeVisitedStops + " ) ");
      }

      // Not to be delivered means the conditions hold and the stop already has status 4.
      if (filterNotToBeDelivered) {
        sqlStatement = sqlStatement.concat (" AND ( " +
          sqlStatementNotToBeVisitedStops + " ) "+
          " AND  A.status = " + 4 + " ");
      }

      // Criteria are appended last, so their placeholders come after all filter placeholders, and
      // doBindVariables starts at the running idx.
      String sqlWhere = getSQLWhere( sc );
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat (" AND " + sqlWhere );

      stmt = con.prepareStatement(sqlStatement);

      // The binding order mirrors the text: first the non-business-day CASE in the column list,
      // then the filter's own non-business-day test, the packing note and work order statuses, the
      // optional invoice status, the standard delivery branch, and finally the day and date
      // checks.
      int idx = 1;
      if (deliveredForRcID > -1) {
        stmt.setDate(idx++, drivingDate);
        stmt.setLong(idx++, 3L);
        stmt.setDate(idx++, drivingDate);
        stmt.setLong(idx++, 3L);

        // Packing note status comes first, then work order status, matching the two NOT EXISTS
        // tests.
        stmt.setLong(idx++, pnStatusID);
        stmt.setLong(idx++, woStatusID);
        if (settlementActive) {
          stmt.setLong(idx++, inStatusID);
        }

        // Fourteen values for the temporary delivery stop variant: two dates, four week numbers,
        // year, week and year for the start test, year, week and year for the end test, then two
        // dates.
        if (deleteNotVisitedStops != 3) {
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
        }
        else
        {
          // Five values for the count variant: four dates for the two counts, then the week for
          // SEASONWEEK.
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setLong(idx++, weekNo);
        }

        // The day of week for CUSTOMERDELIVERYDAY, then two dates for the wearer inventory and two
        // for the customer product list.
        stmt.setLong(idx++, dayNo);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
      }
      if (sqlWhere != null)
        doBindVariables(idx,stmt,sc);

      rs = stmt.executeQuery();

      // Holds StopVO objects in minimal mode and Stop objects otherwise, hence the raw list type.
      al = new ArrayList<Stop>( rs.getFetchSize() );

      while(rs.next()) {
        long id = rs.getLong(1);
        // Column 1, the id, has already been read, so reading continues at index 2.
        int index = 1;
        index++;
        if (minimalInfo) {
          StopVO stopVO = new StopVO(id);
          stopVO.setStopNo(rs.getInt(index++));
          stopVO.setCustomerNo(rs.getLong(index++));
          stopVO.setCustomerName(rs.getString(index++));
          // The non-business-day flag is read right after the four minimal columns.
          if (deliveredForRcID > -1) {
            stopVO.setOnNonBusinessDay (rs.getString (index++).equalsIgnoreCase("Y"));
          }
         al.add(stopVO);
        }
        else {
          Stop stop = new Stop(id);
          // NULL route control, route stop and customer ids become null references. The WHERE join
          // on CUSTOMER means the customer id is never NULL here, which the unchecked
          // getCustomer() calls below depend on.
          long routeControlID = rs.getLong(index++);
          if(rs.wasNull()) {
            stop.setRouteControl(null);
          }
          else {
            stop.setRouteControl(new RouteControl(routeControlID));
          }
          long routeStopID = rs.getLong(index++);
          if(rs.wasNull()) {
          stop.setRouteStop(null);
          }
          else {
          stop.setRouteStop(new RouteStop(routeStopID));
          }
          long customerID = rs.getLong(index++);
          if(rs.wasNull()) {
          stop.setCustomer( null );
          }
          else {
          stop.setCustomer(new Customer(customerID));
          }
          stop.setStopNumber(rs.getInt(index++));
          stop.setArrivalTime(rs.getTime(index++));
          stop.setDepartureTime(rs.getTime(index++));
          stop.setTravelMinutes(rs.getInt(index++));
          stop.setVisitMinutes(rs.getInt(index++));
          stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
          stop.setSystemUserID(rs.getLong(index++));
          stop.setTimestamp(rs.getTimestamp(index++));
          stop.getCustomer().setNumber(rs.getLong(index++));
          stop.getCustomer().setName( rs.getString(index++) );
          stop.getCustomer().setDateInactive( rs.getDate( index++ ) );
          stop.getCustomer().setRouteAssistantOnSiteSoilScan( rs.getString(index++).equalsIgnoreCase("Y") );
          stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));          
          stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));

          // A stop that was moved elsewhere gets its target stop loaded fully, together with that
          // stop's route and driving date. This costs extra queries for every moved stop.
          long moveToStopID = rs.getLong(index++);
          if (rs.wasNull()) {
            stop.setMoveToStop(null);
          }
          else {
            stop.setMoveToStop(new Stop(moveToStopID));
            loadInfo(stop.getMoveToStop());
            getRouteControlInfo(stop.getMoveToStop().getRouteControl());
          }

          // The reverse link, the stop that was moved into this one, is looked up with another
          // query for every row, whether or not such a stop exists.
          stop.setMoveOutStop(getMoveOutStop( stop.getID() ));
          if (stop.getMoveOutStop() != null)
            getRouteControlInfo(stop.getMoveOutStop().getRouteControl());

          stop.setStatus(rs.getInt(index++));
          stop.setDeliveryFee(rs.getInt(index++));

          // Route stop columns are read only when the stop has a route stop. Otherwise
          // RS.DATEACTIVE, RS.DATEINACTIVE, RS.ROUTE_ID, R.ROUTENUMBER and R.DESCRIPTION are
          // skipped so the index stays aligned.
          if (stop.getRouteStop() != null) {
            stop.getRouteStop().setActiveDate(rs.getDate( index++ ));
            stop.getRouteStop().setInactiveDate(rs.getDate( index++ ));
            stop.getRouteStop().setRoute(new Route( rs.getLong( index++ ) ));
            stop.getRouteStop().getRoute().setRouteNumber( rs.getInt( index++ ) );
            stop.getRouteStop().getRoute().setDescription( rs.getString( index++ ) );
          }
          else {
            index++; index++; index++; index++; index++; // balance to avoid errors
          }

          // Without a delivery point, its code and description and the six delivery address
          // columns are skipped, eight positions in all.
          long deliveryPointID = rs.getLong(index++);
            
          if (rs.wasNull()) {
            stop.setDeliveryPoint(null);
            index++;index++;index++;index++;index++;index++;index++;index++;
          }
          else {
            stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
            stop.getDeliveryPoint().setCode(rs.getString(index++));
            stop.getDeliveryPoint().setDescription(rs.getString(index++));
            stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
            stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++));
          }

          // Without a reason code, only its code column is skipped.
          long idReason = rs.getLong( index++ );
          
          if (rs.wasNull()){
              stop.setReasonCode(null);
              index++;
          }
          else {
        	  stop.setReasonCode(new ReasonCode( idReason ) ); 
        	  stop.getReasonCode().setCode(rs.getString(index++));
          }
          
          // The communication method comes from an inner join, so it is always present and is read
          // without a null check.
          stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong( index++ )));
          stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));
          stop.setContainerNumber( rs.getString( index++ ));
          
          stop.setSoilCountStartDate(rs.getTimestamp( index++ ));
          stop.setInscanStartDate(rs.getTimestamp( index++ ));
          
          // A ranking object with id -1 is created only to carry the ranking text; when there is
          // no ranking, no object is created.
          String ranking = rs.getString( index++ );
          if(!rs.wasNull()) {
            stop.getCustomer().setCustomerRanking( new CustomerRanking (-1L) );
            stop.getCustomer().getCustomerRanking().setRanking( ranking );
          }          
          stop.setServices( rs.getInt(index++) );
          stop.setUnloadingStatus(rs.getInt(index++));
          stop.setSortingStatusBag(rs.getInt(index++));
          stop.setNoOfBagsGenerated(rs.getInt(index++));
          stop.setNoOfBagsProcessed(rs.getInt(index++));
          // Example: 10 bags generated and 7 processed give 3 not processed. The same subtraction
          // gives the bags still to sort (received minus sorted) and the returned bags still to
          // sort.
          stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
          stop.setNoOfBagsReceived(rs.getInt(index++));
          stop.setNoOfBagsSorted(rs.getInt(index++));
          stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
          stop.setNoOfBagsToBeReturned(rs.getInt(index++));
          stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
          stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
          stop.setStopType(rs.getInt(index++));
          stop.setScrutinyStatus(rs.getInt(index++));

          // Without a contact person, its number and name columns are skipped.
          long idCP = rs.getLong(index++);
          if (rs.wasNull()) {
            stop.setContactPerson(null);
            index++;
            index++;
          }
          else {
            stop.setContactPerson (new ContactPerson(idCP));
            stop.getContactPerson().setContactPersonNumber (rs.getInt(index++));
            stop.getContactPerson().setName (rs.getString(index++));
          }

          // The last fixed column counts the stop's packing notes, and any count above zero marks
          // packing notes as generated.
          stop.setPackingNoteGenerated (rs.getInt(index++) > 0);

          // Uses the same parameter that added the count column. When exactly one invoice header
          // exists for the stop's route control and customer, it is loaded and attached; any other
          // count leaves the invoice list untouched.
          if (isSettlementActive) {
            stop.setNoOfInvoices(rs.getInt(index++));
            if (stop.getNoOfInvoices() == 1 && stop != null && stop.getRouteControl() != null && stop.getCustomer() != null) {
              InvoiceHeader ih = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
              if (ih != null) {
                stop.setInvoiceHeaders(new ArrayList<InvoiceHeader>());
                stop.getInvoiceHeaders().add(ih);
              }
            }
          }

          // The optional columns are read in the order they were appended: invoice count,
          // non-business-day flag, KNT email status, route stop code, and then the two
          // coordinates.
          if (deliveredForRcID > -1) {
            stop.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y"));
          }

          // KNT 
          if (hasKNT) {
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
          }

          // ROUTESORTING
          if ( hasROUTESORTING && ssRouteCodeCheck == 2 ) {
              stop.setRouteStopCode( rs.getString(index++) );
          }
          
            // latitude is selected before longitude
            stop.setGpsLatitude( rs.getString(index++));
            stop.setGpsLongitude( rs.getString(index++));

          al.add(stop);
            
        }
          

      }

    }

    catch (SQLException e) {
       // Only SQL errors are caught here; runtime errors propagate to the caller.
       ExceptionHandlerServer.handle(e);

    }
    finally {
      DbUtils.close(rs, stmt);
    }
      // If the handler returns after a failure in the middle of the loop, the stops read so far
      // are returned.
      return al;

  }

    /**
     * Loads one stop by id into po using the base LOAD statement, or, with the BAGTAGS module, a
     * query it prepares itself with the bag tag columns appended. A missing id raises
     * NO_DATA_FOUND as an SQLException, and the statement it used is closed in finally, including
     * one passed in by the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt,Stop po) throws Exception { 
        ResultSet rs = null;
        
        // Read once, so the query choice and the extra mapping at the end agree.
        final boolean hasBagTag =hasBagTag ();
        try {

            if (hasBagTag)
            {
                final String LOAD_BAGTAG =
                        "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime  "+
                         ", A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp  "+
                         ", A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate"+
                         ", A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt "+
			", A.UNLOADINGSTATUS, A.SORTINGSTATUS, " +
			"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), "+ 
			"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = " +
			"(SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1) "+
                         "from STOP A where stop_id = ? " ;
                // The caller's statement is closed and replaced here, so the caller must not reuse
                // it after this call.
                if (stmt != null)
                    stmt.close();
                stmt=Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
            }
            int index = 1;
            Stop stop = po;
            // Set all attributes 
            stmt.setLong(index,stop.getID());
            index++;

            rs = stmt.executeQuery();

            if(rs.next()) {
                // Column 1 is the stop id itself, so the mapping starts at 2 and follows the LOAD
                // column order.
                index = 2;
                // All attributes must be mapped to corresponding entity
                long routeControlID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setRouteControl(null);
                else
                    stop.setRouteControl(new RouteControl(routeControlID));		

                long routeStopID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setRouteStop(null);
                else
                    stop.setRouteStop(new RouteStop(routeStopID));		

                long customerID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setCustomer(null);
                else
                    stop.setCustomer(new Customer(customerID));		

                stop.setStopNumber(rs.getInt(index++));

                stop.setArrivalTime(rs.getTime(index++));

                stop.setDepartureTime(rs.getTime(index++));

                stop.setTravelMinutes(rs.getInt(index++));

                stop.setVisitMinutes(rs.getInt(index++));

                stop.setRouteListInstructions(getStrFromReader(
                rs.getCharacterStream(index++)));

                stop.setSystemUserID(rs.getLong(index++));

                stop.setTimestamp(rs.getTimestamp(index++));

                // Only the id of the target stop is set here; loadDetails loads that stop fully.
                long moveToStopID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setMoveToStop(null);
                else
                    stop.setMoveToStop(new Stop(moveToStopID));		

                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                long reasonCodeID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setReasonCode(null);
                else
                    stop.setReasonCode(new ReasonCode(reasonCodeID));		

                stop.setContainerNumber(rs.getString(index++));

                stop.setSoilCountStartDate(rs.getTimestamp(index++));

                stop.setInscanStartDate(rs.getTimestamp(index++));

                stop.setServices(rs.getInt(index++));

                long deliveryPointID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setDeliveryPoint(null);
                else
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));		

                long contactPersonID = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setContactPerson(null);
                else
                    stop.setContactPerson(new ContactPerson(contactPersonID));		

                stop.setStopType(rs.getInt(index++));

                stop.setScrutinyStatus(rs.getInt(index++)); 
                stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));

                // A NULL PDF reference leaves the stop's current value untouched rather than
                // clearing it.
                String pdfDocCntRpt = rs.getString(index++);
                if (!rs.wasNull()) {
                    stop.setPdfDocCntRpt(pdfDocCntRpt);
                }
		
		                // Columns 27 onward exist only in the bag tag query, so the same flag
		                // guards reading them.
		                if (hasBagTag)
		                {
				
		                stop.setUnloadingStatus(rs.getInt(index++));
		                stop.setSortingStatusBag(rs.getInt(index++));
				
				stop.setNoOfBagsGenerated(rs.getInt(index++)); // OF generated by sender till now
                
				stop.setNoOfBagsProcessed(rs.getInt(index++)); // OF bagtags printed by sender till now
				stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated()-stop.getNoOfBagsProcessed()); // sender has not generated bag yet
				
				stop.setNoOfBagsReceived(rs.getInt(index++)); // proccessed bagtags
				stop.setNoOfBagsSorted(rs.getInt(index++)); // OF sorted bagtags
				stop.setNoOfBagsToSort(stop.getNoOfBagsReceived()-stop.getNoOfBagsSorted()); // proccessed bagtags waiting to be sorted
				
				stop.setNoOfBagsToBeReturned(rs.getInt(index++)); // OF generated by receiver 
                
				stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
				stop.setNoOfBagsToSort(stop.getNoOfBagsToBeReturned()-stop.getNoOfBagsToBeReturnedSorted());
		                }

            } else {
                // A missing stop is reported with the NO_DATA_FOUND error code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
            }

        } finally { 
            // Cleanup resources 
            try {
                // Close failures are only logged, so they cannot hide the result or the original
                // error.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }

    }

    /**
     *@see {@link IPDStop#loadDetails(Stop)}
     */
    public void loadDetails(Stop stop) throws ServerArchipelException {
        // Completes a stop that loadInfo has already loaded: target stop, source stop of a move,
        // customer short info, delivery point, contact person and, when configured, the route stop
        // code. The customer is passed on without a null check, so it must be set.
        if (stop.getMoveToStop() != null) {
            loadInfo(stop.getMoveToStop());
        }

        // Found by searching for the stop whose MOVEDTOSTOP_ID points here; it is null when there
        // is none.
        stop.setMoveOutStop(getMoveOutStop(stop.getID()));

        //load customer short info
        pdCustomer.loadCustomerShortInfo(stop.getCustomer());
        
        //load stop address
        if (stop.getDeliveryPoint() != null) {
            genericLoadInfo(stop.getDeliveryPoint());
        } 
        
        //load stop contact information!!!
        if (stop.getContactPerson() != null) {
            genericLoadInfo(stop.getContactPerson());
        }
        
        // The route stop code lookup needs the route stop's id, hence this guard.
        if (stop.getRouteStop() != null) {
           
            boolean hasROUTESORTING = AppServer.getInstance().hasModule("ROUTESORTING");
            int ssRouteCodeCheck = AppServer.getIntSettingValue("ROUTECODECHECK");
            if ( hasROUTESORTING) {
                if (ssRouteCodeCheck == 2) // when the setting is 2, load the route stop code
                    stop.setRouteStopCode(getRouteStopCode(stop.getRouteStop().getID()));
            }
        }
    }

    
    /**
     * Binds and runs the CREATE or STORE statement for one stop. Creating draws a new id from
     * getTableNextID, sets it on the object and copies the container number from the route stop.
     * Storing binds the id last for the WHERE clause and reports a missing row as NO_DATA_FOUND.
     * Returns the new id, or 0 for a store.
     */
    public long createOrStore(PreparedStatement pStmt,PersistentObject po,long sysUserID,boolean createOperation) throws Exception{ 
        
        long id = 0;
        int rows = 0;
        
            int index = 1;

            Stop stop = (Stop) po;
            //Set ID field for new record
            if(createOperation){
                // The id is reserved before any other value is bound and written into the object
                // at once, so the object carries it even if the insert then fails.
                id = getTableNextID(Transaction.getConnection(), "STOP");
                pStmt.setLong(index++, id);
                po.setID(id);

                // On create, the container number always comes from the route stop and overwrites
                // any value on the stop. Without a route stop, or when the route stop has no
                // container number, it is cleared.
                if (stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber() != null) {
                    stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
                } else {
                    stop.setContainerNumber(null);
                }
            }

            // Null references are written as NUMERIC NULLs, and the index advances after the
            // if/else either way.
            if (stop.getRouteControl() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getRouteControl().getID());
            index++;
            if (stop.getRouteStop() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getRouteStop().getID());
            index++;
            if (stop.getCustomer() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getCustomer().getID());
            index++;

            pStmt.setInt(index++, stop.getStopNumber());

            // Arrival and departure times are passed as they are, so a null Time is handed to
            // setTime unchanged.
            pStmt.setTime(index, stop.getArrivalTime());
            index++;
            pStmt.setTime(index, stop.getDepartureTime());
            index++;

            pStmt.setInt(index++, stop.getTravelMinutes());

            pStmt.setInt(index++, stop.getVisitMinutes());

            // Instructions are sent as a character stream of the string's length, the form the
            // CLOB column takes; missing instructions are written as a CLOB NULL.
            if (stop.getRouteListInstructions() != null) {
                pStmt.setCharacterStream(
                        index++,
                        new StringReader(stop.getRouteListInstructions()),
                        stop.getRouteListInstructions().length());
            } else {
                pStmt.setNull(index++, Types.CLOB);
            }

            // The user passed by the caller and the current time overwrite whatever user and
            // timestamp the stop object holds.
            pStmt.setLong(index++, sysUserID);

            pStmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

            if (stop.getMoveToStop() == null)
                pStmt.setNull(index++, Types.NUMERIC);
            else
                pStmt.setLong(index++, stop.getMoveToStop().getID());

            pStmt.setInt(index++, stop.getStatus());

            pStmt.setInt(index++, stop.getDeliveryFee());

            if (stop.getReasonCode() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getReasonCode().getID());
            index++;

            pStmt.setString(index++, stop.getContainerNumber());

            pStmt.setTimestamp(index++, stop.getSoilCountStartDate());

            pStmt.setTimestamp(index++, stop.getInscanStartDate());

            pStmt.setInt(index++, stop.getServices());

            if (stop.getDeliveryPoint() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getDeliveryPoint().getID());
            index++;

            // Contact person
            if (stop.getContactPerson() == null) {
                pStmt.setNull(index, Types.NUMERIC);
            } else {
                pStmt.setLong(index, stop.getContactPerson().getID());
            }
            index++;

            pStmt.setInt(index++, stop.getStopType());

            pStmt.setInt(index++, stop.getScrutinyStatus());

            pStmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());

            // The PDF reference is the last data column: position 25 on store and 26 on create.
            if (stop.getPdfDocCntRpt() == null) {
                pStmt.setNull(index++, Types.VARCHAR);
            } else {
                pStmt.setString(index++, stop.getPdfDocCntRpt());
            }

            // Fields for WHERE Clause!!!
            if (!createOperation) {
                // On store only, the WHERE stop_id comes after the 25 SET values.
                pStmt.setLong(index++, po.getID());
            }

            rows = pStmt.executeUpdate();

            //if no records where updated in store operation - throw exception
            if( !createOperation && rows == 0 ){
                // A store that matches no row fails instead of silently doing nothing.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
            }
        
        return id;
    }

    /**
     * @see IPDStop#create(PreparedStatement, Stop, long)
     */
    public long create(PreparedStatement pStmt,Stop po,long sysUserID) throws Exception{
        // Uses the CREATE text set in the constructor; the returned id is also set on po.
        return createOrStore(pStmt, po, sysUserID, true);                   
    }

    /**
     * @see IPDStop#store(PreparedStatement, Stop, long)
     */
    public void store(PreparedStatement pStmt,Stop po,long sysUserID) throws Exception{
         // A row count of zero surfaces as NO_DATA_FOUND.
         createOrStore(pStmt,po, sysUserID, false);
    }

    /**
     * @see IPDStop#getDBColumnByProperty(String)
     */
    public String getDBColumnByProperty(String property) {
        // Translates a Stop property name used in selection criteria into a column expression.
        // A.-prefixed columns match the STOP alias of getCollection and getStopsForVisits, while
        // r., rc., povh. and emp. resolve only in queries that define those aliases, such as
        // getStopsForVisits. An unknown name throws IllegalArgumentException.
        if(property.equals("routeControl"))
        {
            return "A.ROUTECONTROL_ID";
        }
        else if(property.equals("customer"))
        {
            return "A.CUSTOMER_LINK_ID";
        }
        else if(property.equals("status"))
        {
            return "A.STATUS";
        }
        else if(property.equals("routeStop"))
        {
            return "A.ROUTESTOP_ID";
        }
        
        else if(property.equals("departureTime")){
            return "A.DEPARTURETIME";
        }
        
        else if(property.equals("routeListInstructions")){
            return "A.ROUTELISTINSTRUCTIONS";
        }
        else if(property.equals("arrivalTime")){
            return "A.ARRIVALTIME";
        }
        else if(property.equals("departureTime")){
            return "A.DEPARTURETIME";
        }
        else if(property.equals("visitMinutes")){
            return "A.VISITMINUTES";
        }
        else if(property.equals("soilcountstartdate")){
            return "A.SOILCOUNTSTARTDATE";
        }
        else if (property.equals("inscanStartDate")) {
            return "A.INSCANSTARTDATE";
        }
        else if (property.equals("stopNumber")) {
            return "A.STOPNUMBER";
        }
        else if (property.equals("routeNumber")) {
            return "r.routenumber";
        }
        else if (property.equals("routeDescription")) {
            return "r.description";
        }
        else if (property.equals("drivingDayDescription")) {
            return "r.DRIVINGDAY_ID";
        }
        else if (property.equals("drivingDate")) {
            return "rc.drivingdate";
        }
        else if (property.equals("reasoncodeDesc")) {
            // Produces a sub-select for the reason code description in the session's current
            // language, in place of a plain column.
            return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode", String.valueOf(getSession().getCurrentLanguage().getID()));
        }
        else if (property.equals("povhVisitDate")) {
            return "povh.visitdatetime";
        } else if (property.equals("povhBarcode")) {
            return "povh.barcode";
        } else if (property.equals("povhIsScanned")) {
            return  " povh.scanned";
        } else if (property.equals("driverName")) {
            return "emp.name";
        } else if (property.equals("routeStopType")) {
            return "rs.stoptype";
        }
        else{
            throw new IllegalArgumentException("Wrong property : "+property);
        }
    }
    
    
    /**
     * Caches the packing note check per customer for one generation run. Route and date are not
     * part of the key because they are fixed for the route control being built.
     */
    private boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate,
                                                             HashMap<Long, Boolean> hmCustPN) throws ServerArchipelException{
        if(hmCustPN.containsKey(customerID)){
            // A cached false is returned like a cached true, so each customer is queried at most
            // once per run.
            return hmCustPN.get(customerID);
        }else
        {
            final boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(customerID, routeID, drivingDate);
            hmCustPN.put(customerID, result);
            return result;
        }  
    }
    
    /**
     * @see IPDStop#createStopsForRouteControl(RouteControl)
     */
    public void createStopsForRouteControl(RouteControl rc) throws ServerArchipelException { 
        
        
        // Builds the stops of one route control from the route stops of its route. Each route stop
        // becomes a regular stop, a stop only to pick up straight even returns, or nothing. With
        // the SCRUTINY module each stop is inserted at once and its notes relinked; otherwise the
        // stops are collected and batch-inserted after the loop.
        try {
            // The route stop delegate decides which route stops qualify for creation; a null
            // result creates nothing.
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(rc.getRoute().getID());
            DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // Values 2 and 3 enable the straight even return pick-up branch below.
            final int intPICKUPSTREVENATTEMPSTOP = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
        
            final boolean hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");
            ArrayList<Stop> stops = new ArrayList<Stop>();
            // Per-customer cache of the delivery scheme visit check, so a customer with several
            // route stops is checked only once.
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<Long, Boolean>();
            HashMap<Long, Boolean> customersHavePackingNotes = new HashMap<Long, Boolean>();
            if(routestops != null)
            {
                Iterator<RouteStop> it = routestops.iterator();

                RouteStop rs = null;
                boolean isCustomerVisited;
                long customerID;
                boolean isCustomerActive;
                boolean isCustomerActiveForDrivingDate;
                while(it.hasNext()){
                    rs = it.next();
                    isCustomerVisited = false;

                    // Inactive customers skip the visit check entirely and keep isCustomerVisited
                    // false.
                    isCustomerActive = rs.getCustomer().isActive();
                    
                    // The result of this comparison picks the new stop's status further down:
                    // status 0 when it is at most zero, status 4 otherwise.
                    isCustomerActiveForDrivingDate = ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getCustomer().getDateInactive()) <= 0;

                    customerID = rs.getCustomer().getID();

                    if(isCustomerActive){
                        if(listCustomersVisited.containsKey(customerID)){
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        }else{
                            try {
                                // Errors from the visit check are only logged. The customer then
                                // counts as not visited for this route stop and, since no result
                                // is cached, is checked again at its next route stop.
                                isCustomerVisited = dsProcedures.isCustomerVisited(rc.getDrivingDate(), customerID, true);
                                listCustomersVisited.put(customerID, isCustomerVisited);

                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }

                    // A regular stop needs an active, visited customer, a route stop whose active
                    // date is not after the driving date and whose inactive date is after it, and
                    // a driving date listed in the route stop's delivery scheme.
                    if(isCustomerActive && isCustomerVisited &&
                            ABSUtil.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0 &&
                            ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0 &&
                            dsProcedures.isDateInDelSchemeList(
                            rc.getDrivingDate(), pdRouteStop.getDeliverySchemePerStop(rs.getID()))) 
                    {
                        // A route stop of type 4 produces a stop only when packing notes exist for
                        // the customer on this route and date.
                        if (rs.getStopType() == 4 &&
                                !arePackingNotesForCustomerRouteDate(customerID, rc.getRoute().getID(), rc.getDrivingDate(), customersHavePackingNotes)) {
                            continue;
                        }
                        
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        // Status 0 or 4, depending on the inactive-date comparison above.
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4 );
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        // Route list instructions are copied only when the driving date lies
                        // within the instructions period, both ends included.
                        if (ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0 &&
                            ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                            stop.setRouteListInstructions(rs.getRoutListInstructions());
                        }
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());

                        if (hasScrutiny) {
                            // In scrutiny mode the stop is inserted through create at once. The
                            // customer's packing notes and client delivery notes for this route
                            // and date are then moved onto the new stop, passing -1 when the route
                            // stop has no delivery point.
                            stop.setID(create(stop));
                            
                             // update Packingnotes - make them refer to the new stop 
                            pdPackingNote.updatePackingNotesForCustomerRouteDate(customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            
                        } else {
                            // Set HasContact for Non Scrutiny Case!!!!!
                            stop.setHasContact(true);
                            // Without scrutiny only the object is kept. Insertion and note
                            // relinking happen in one batch after the loop, and the contact flag
                            // set above marks this stop for that relinking.
                            stops.add(stop);
                        }

                    }
                    else if( (intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3)  &&
                            ( !isCustomerActive || !isCustomerVisited) &&
                            pdStraightEvenReturn.existsRecordsInYearlyStop(customerID, rc.getDrivingDate(), rs.getDeliveryPoint()))
                    {
                        // - table STOP: Records are inserted only if STR is present for that stop
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        // Pick-up stops for straight even returns reuse the route stop data but
                        // carry no delivery fee or instructions. Because they have no contact
                        // flag, they are left out of the note relinking after the batch insert.
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4 );
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());

                        if (hasScrutiny) {
                            stop.setID(create(stop));
                        } else {
                            stops.add(stop);
                        }
                    }
                }

                // Batch mode: insert all collected stops, keep only those flagged with contact
                // (the regular stops), and relink packing notes and client delivery notes for them
                // in bulk.
                if(!hasScrutiny){
                    // batchInsertStops sets the new ids on the objects, and the note updates
                    // depend on those ids.
                    batchInsertStops(stops);
                    stops.removeIf(p -> !p.isHasContact());
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(stops);
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(stops);
                }
            }

        } catch (Exception e) {
            // Any failure, including one inside the batch, goes to the handler; rows inserted
            // before the failure stay in the open transaction.
            ExceptionHandlerServer.handle(e);

        }
    }
    /**
     * True when a stop for the route stop exists on a route control whose driving date is today or
     * later, measured by the server's current date.
     */
    public boolean existsActiveStop(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            final String LOAD_PRESTOPS_FROM_PREVIOUS_STOP_STMT =
                    "select count(*) from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.ROUTESTOP_ID = ? and RC.DRIVINGDATE >= ? ";

            String sqlStatement = LOAD_PRESTOPS_FROM_PREVIOUS_STOP_STMT;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            if(rs.next()){
                return rs.getInt(1) == 0 ? false : true;
            }else {
                // A COUNT query without grouping returns a row, so this branch is only a guard.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when the handler returns after an error.
        return false;

    }

	/**
	 * Returns the stop that was moved into this one, found through its MOVEDTOSTOP_ID and loaded
	 * by loadInfo. Only the first row is used; the result is null when there is no such stop or
	 * after an error.
	 */
	@Override
	public Stop getMoveOutStop(final long stopID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			final Stop stop = new Stop(rs.getLong(1));
			this.loadInfo(stop);
			return stop;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moved-in stops (status 3) of a customer on any route control of the driving date, each
	 * loaded through loadInfo.
	 */
	@Override
	public ArrayList getAllMoveInStops(final long customerID,
			final Date drivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select S.STOP_ID, s.deliverypoint_id from STOP S , ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? "
					+ "and S.STATUS = 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, drivingDate);
			rs = stmt.executeQuery();
			final ArrayList result = new ArrayList();

			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				// loadInfo has already set the delivery point from the stop row, and the
				// assignment below repeats it only when the column is not NULL.
				this.loadInfo(stop);
				final long delivPointID = rs.getLong(2);
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(delivPointID));
				}
				result.add(stop);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the route (id, number, description) and driving date into the passed route control in
	 * place. When no row matches, the route control is left unchanged.
	 */
	public void getRouteControlInfo(final RouteControl rc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE "
					+ "from ROUTECONTROL A, ROUTE B where A.ROUTECONTROL_ID = ? "
					+ "and A.ROUTE_ID = B.ROUTE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				rc.setRoute(new Route(rs.getLong(1)));
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.getRoute().setDescription(rs.getString(3));
				rc.setDrivingDate(rs.getDate(4));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the stops of a route control for automatic ordering, sorted by stop number or by
	 * customer number.
	 */
	@Override
	public ArrayList<Stop> getCollectionToAutoOrder(final long routeControlID,
			final boolean orderByStopNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> al = null;
		try {
			// The route stop's delivery point takes precedence over the stop's own, and the result
			// is written to both the stop and its route stop.
			String sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, "
					+ "A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, "
					+ "A.ROUTELISTINSTRUCTIONS,"
					+ "A.SYSTEMUSER_ID, A.TIMESTAMP,A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, "
					+ "C.CUSTOMERNUMBER, "
					+ "NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), "
					+ "DP.DESCRIPTION "
					+ "FROM STOP A "
					+ "  left outer join "
					+ "    ( "
					+ "ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
					+ ")         on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ ", CUSTOMER C "
					+ "WHERE A.ROUTECONTROL_ID = ? "
					+ "AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
			if (orderByStopNumber) {
				sqlStatement += " ORDER BY A.STOPNUMBER ";
			} else {
				sqlStatement += " ORDER BY C.CUSTOMERNUMBER ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			al = new ArrayList<Stop>(rs.getFetchSize());
			while (rs.next()) {
				final long id = rs.getLong(1);
				int index = 1;
				index++;
				final Stop stop = new Stop(id);
				final long stopRouteControlID = rs.getLong(index++);
				if (rs.wasNull())
					stop.setRouteControl(null);
				else
					stop.setRouteControl(new RouteControl(stopRouteControlID));
				final long routeStopID = rs.getLong(index++);
				if (rs.wasNull())
					stop.setRouteStop(null);
				else
					stop.setRouteStop(new RouteStop(routeStopID));
				final long customerID = rs.getLong(index++);
				if (rs.wasNull())
					stop.setCustomer(null);
				else
					stop.setCustomer(new Customer(customerID));
				stop.setStopNumber(rs.getInt(index++));
				stop.setArrivalTime(rs.getTime(index++));
				stop.setDepartureTime(rs.getTime(index++));
				stop.setTravelMinutes(rs.getInt(index++));
				stop.setVisitMinutes(rs.getInt(index++));
				stop.setRouteListInstructions(this.getStrFromReader(rs
						.getCharacterStream(index++)));
				stop.setSystemUserID(rs.getLong(index++));
				stop.setTimestamp(rs.getTimestamp(index++));
				final long moveToStopID = rs.getLong(index++);
				if (rs.wasNull())
					stop.setMoveToStop(null);
				else
					stop.setMoveToStop(new Stop(moveToStopID));
				stop.setStatus(rs.getInt(index++));
				stop.setDeliveryFee(rs.getInt(index++));
				stop.getCustomer().setNumber(rs.getLong(index++));
				// delivery point
				final long deliveryPointID = rs.getLong(index++);
				// A NULL clears the delivery point on both the stop and its route stop.
				if (rs.wasNull()) {
					stop.setDeliveryPoint(null);
					if (stop.getRouteStop() != null)
						stop.getRouteStop().setDeliveryPoint(null);
				} else {
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					if (stop.getRouteStop() != null)
						stop.getRouteStop().setDeliveryPoint(
								new DeliveryPoint(deliveryPointID));

				}
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Variant without a delivery point filter.
	 */
	@Override
	public ArrayList getStopsPerRouteStop(final long routeStopID,
			final long routeControlID, final long customerID)
			throws ServerArchipelException {
		return this.getStopsPerRouteStop(routeStopID, routeControlID,
				customerID, -1);
	}

	/**
	 * Stops of a customer on a route control, either for the given route stop or, when routeStopID
	 * is zero or less, those without any route stop. A positive deliveryPointID also admits stops
	 * without a delivery point. Only id, status and stop number are loaded.
	 */
	@Override
	public ArrayList getStopsPerRouteStop(final long routeStopID,
			final long routeControlID, final long customerID,
			final long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		try {
			String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";
			if (routeStopID > 0) {
				sqlStatement += "and ROUTESTOP_ID = ? ";
			} else {
				sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0";
			}
			if (deliveryPointID > 0) {
				sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);
			if (routeStopID > 0)
				stmt.setLong(index++, routeStopID);
			if (deliveryPointID > 0)
				stmt.setLong(index++, deliveryPointID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks only stops that have no route stop.
	 */
	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate) throws ServerArchipelException {
		return this.getStopForCustomerForDate(customerID, drivingDate, true);
	}

	/**
	 * Variant with no delivery point or business unit filter.
	 */
	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate, final boolean checkRouteStop)
			throws ServerArchipelException {
		return getStopForCustomerForDate(customerID, drivingDate,
				checkRouteStop, -1, -1);
	}

	/**
	 * Returns the first stop with status 0 or 3 of the customer on a route control of the date,
	 * with its route control, route and route stop soil tickets; null when none. checkRouteStop
	 * limits the search to stops without a route stop. A positive deliveryPointID admits stops
	 * without it or with it, and a positive processBuID restricts to routes of that business
	 * unit's plant.
	 */
	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate, final boolean checkRouteStop,
			final long deliveryPointID, final long processBuID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STOP.STOP_ID, STOP.STOPNUMBER, STOP.SERVICES, STOP.STATUS, "
					+ "STOP.ROUTESTOP_ID, ROUTESTOP.SOILTICKETS, "
					+ "STOP.ROUTECONTROL_ID, ROUTE.ROUTE_ID, "
					+ "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.PACKINGDEADLINE "
					+ "from STOP "
					+ "left outer join ROUTESTOP on ROUTESTOP.ROUTESTOP_ID = STOP.ROUTESTOP_ID, "
					+ "ROUTECONTROL, ROUTE "
					+ "where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID "
					+ "and ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "and ROUTECONTROL.DRIVINGDATE = ? and STOP.CUSTOMER_LINK_ID = ? "
					+ (checkRouteStop ? "and nvl(STOP.ROUTESTOP_ID, 0) = 0 "
							: "") + "and ((STOP.STATUS = "
					+ 0 + ") or (STOP.STATUS = "
					+ 3 + "))";
			
			if (deliveryPointID > 0) {
				sqlStatement += " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
			}
					
			if (processBuID > 0) {
				sqlStatement += " and route.plant_id = (select bup.plant_id from businessunit bup where bup.businessunit_id = ?)  "; 		
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, customerID);
			if (deliveryPointID > 0) {
				stmt.setLong(idx++, deliveryPointID);
			}
			if (processBuID > 0) {
				stmt.setLong(idx++, processBuID);				
			}
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			idx = 1;
			final Stop stop = new Stop(rs.getLong(idx++));
			stop.setStopNumber(rs.getInt(idx++));
			stop.setServices(rs.getInt(idx++));
			stop.setStatus(rs.getInt(idx++));
			final long rtsId = rs.getLong(idx++);
			RouteStop rts;
			// A stop without a route stop still gets a RouteStop with id -1, so the soil tickets
			// column has somewhere to go.
			if (rs.wasNull())
				rts = new RouteStop(-1);
			else
				rts = new RouteStop(rtsId);
			rts.setSoilTickets(rs.getInt(idx++));
			stop.setRouteStop(rts);
			stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
			final Route route = new Route(rs.getLong(idx++));
			route.setRouteNumber(rs.getInt(idx++));
			route.setDescription(rs.getString(idx++));
			route.setPackingDeadLine(rs.getTime(idx++));
			stop.getRouteControl().setRoute(route);
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists the stop number and route of the customer's status 0 and 3 stops on a date in one
	 * plant, optionally on one route, ordered by route number and stop number. A positive
	 * deliverypointId matches that delivery point exactly; otherwise only stops without a delivery
	 * point match.
	 */
	@Override
	public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(
			final long processingPlantId, final long routeId,
			final long customerId, final Date date,
			final long deliverypointId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> al = null;
		try {
			String sqlStatement = "SELECT s.stopnumber, r.route_id, r.routenumber \n" + "FROM routecontrol rc, route r, \n"
					+ "     STOP s \n" + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
					+ "      AND rc.route_id = r.route_id \n";
			if (routeId > 0) {
				sqlStatement += "      AND r.route_id = ? \n";
			}
			sqlStatement += "      AND rc.drivingdate = ? \n" + "      AND s.customer_link_id = ? \n"
					+ "      AND s.status IN (?, ?) \n";

			if (deliverypointId > 0) {
				sqlStatement += "      AND s.deliverypoint_id = ? \n";
			} else {
				sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
			}
			sqlStatement += "      AND r.plant_id = ? \n" + "ORDER BY r.routenumber, " + "s.stopnumber";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			if (routeId > 0) {
				stmt.setLong(idx++, routeId);
			}
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, customerId);
			// Stop statuses 0 and 3 are bound here.
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			if (deliverypointId > 0) {
				stmt.setLong(idx++, deliverypointId);
			}
			stmt.setLong(idx++, processingPlantId);

			RouteStop routeStop = null;
			rs = stmt.executeQuery();
			al = new ArrayList<RouteStop>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				// Each RouteStop carries only the stop number and the route's id and number.
				routeStop = new RouteStop();
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.getRoute().setRouteNumber(rs.getInt(idx++));

				al.add(routeStop);
			}
			return al;
		} catch (Exception e) {
			al = null;
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * All stops of a customer on routes of one plant, highest status first; null after an error.
	 */
	@Override
	public ArrayList getStopsForCustomerAndPlant(final long customerID,
			final long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList stops = new ArrayList();
		try {
			String sqlStatement = "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, "
					+ "RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS from STOP S, "
					+ "ROUTECONTROL RC, ROUTE R  "
					+ "where S.CUSTOMER_LINK_ID = ? AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "AND RC.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? "
					+ "order by S.STATUS desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.getRouteControl().setPackingstatus(rs.getInt(4));
				final long routeStopID = rs.getLong(5);
				if (!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				else
					stop.setRouteStop(null);
				stop.setStatus(rs.getInt(6));
				stops.add(stop);
			}
			return stops;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the customer's first stop on the route control for a cost center, trying three
	 * queries in turn. First a route stop whose delivery point has a distribution point of that
	 * cost center, then a route stop without a delivery point, then a stop without a route stop.
	 * Only statuses 0 and 3 count, and the result is null when all three find nothing.
	 */
	@Override
	public Stop getFirstStopForCostCenter(final long customerID,
			final long costCenterID, final long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = ""
					+ "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
					+ "FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP "

					+ "WHERE STOP.CUSTOMER_LINK_ID = ? AND "
					+ "STOP.ROUTECONTROL_ID = ? AND "
					+ "      STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND "
					+ "RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND "
					+ "      DIP.COSTCENTER_ID = ? AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND "
					+ "     (" + "(STOP.STATUS = " + 0
					+ ") or" + "      (STOP.STATUS = " + 3
					+ ")) " + "ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, costCenterID);
			rs = stmt.executeQuery();
			// fall back to a route stop without delivery point, then to a stop without route stop
			if (!rs.next()) {
				// Each fallback replaces stmt and rs, and the finally block closes the last pair.
				stmt.close();
				sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
						+ "from STOP, ROUTESTOP RS where STOP.CUSTOMER_LINK_ID = ? "
						+ "and STOP.ROUTECONTROL_ID = ? and STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID "
						+ "AND nvl(RS.DELIVERYPOINT_ID, 0) = 0 "
						+ "AND ((STOP.STATUS = "
						+ 0
						+ ") or "
						+ " (STOP.STATUS = "
						+ 3
						+ ")) ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					stmt.close();
					sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
							+ "from STOP where STOP.CUSTOMER_LINK_ID = ? "
							+ "and STOP.ROUTECONTROL_ID = ? "
							+ "and nvl(STOP.ROUTESTOP_ID, 0) = 0 "
							+ "AND ((STOP.STATUS = "
							+ 0
							+ ") or "
							+ " (STOP.STATUS = "
							+ 3
							+ ")) ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, routeControlID);
					rs = stmt.executeQuery();
					if (!rs.next()) {
						return null;
					}
				}
			}
			// rs is positioned on the row of whichever query matched.
			final Stop stop = new Stop(rs.getLong(1));
			final long routeStopID = rs.getLong(2);
			if (!rs.wasNull()) {
				stop.setRouteStop(new RouteStop(routeStopID));
			}
			stop.setStopNumber(rs.getInt(3));
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Variant with no restriction on stop ids.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getStopsForASCIIOrderForm(final long routeControlID, final long langaugeID,
			final int sortOrder) throws ServerArchipelException {
		return getStopsForASCIIOrderForm(routeControlID, langaugeID, sortOrder, null);
	}

	/**
	 * Loads the stops of a route control whose customers use the ORDER communication method, with
	 * route, driver, depot, customer, route stop, delivery point and return route data. Status 1
	 * and 2 stops are left out. A sort of 1 orders by stop number ascending; any other value
	 * orders descending.
	 */
	@Override
	public ArrayList getStopsForASCIIOrderForm(long routeControlID, long langaugeID, int sort, ArrayList stopIDs) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			String inClause = "";
			// A non-empty id list is written into the SQL as literal numbers: ids 5 and 9 give "in
			// ( 5, 9  )". An empty or null list adds no filter, and the elements must be Long.
			if(stopIDs != null){
				if(stopIDs.size() > 0){
					inClause = " and s.stop_id in ( ";
					StringBuilder sb = new StringBuilder("");
					for(int i=0; i < stopIDs.size(); i++){
						sb.append(((Long)stopIDs.get(i)).longValue() + ((i == stopIDs.size() - 1) ? " " : ", "));
					}
					inClause += sb.toString() + " ) ";
				}
			}
			String sqlStatement = "SELECT s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE,         s.stopnumber, s.routelistinstructions, s.deliverypoint_id,        R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION,        r1.driver_id, drv.employeenumber, drv.name,        r1.depot_id, dpt.code, dpt.description,        cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER,        RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions        , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id        , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION        , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC                                   WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE        , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, \t\t\t\t" + getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") + ", RR.PACKINGDEADLINE " 
				+ "FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM, "
				+ "     ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id"
				+ "              left outer join depot dpt on dpt.depot_id = R1.depot_id,  "
				+ "     STOP S  "
				+ "          LEFT OUTER JOIN (ROUTESTOP RS  "
				+ "               JOIN (ROUTE RR  "
				+ "                    JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID "
				+ "                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id) "
				+ "               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+ "         left outer join deliverypoint dp  "
				+ "               on dp.deliverypoint_id = s.deliverypoint_id "
				+ "WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "      and s.status <> " + 1 + " and s.status <>  " + 2 + " "
				+ "      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
				+ "      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' "
				+ "      AND RC.ROUTECONTROL_ID = ? "
				+ "      AND RC.ROUTE_ID = R1.ROUTE_ID "
				+ " " + inClause + " "
				+ "ORDER BY S.STOPNUMBER ";
			if(sort == 1){
				sqlStatement += " asc ";
			}
			else{
				sqlStatement += " desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, routeControlID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			// Columns are read in SELECT order. Every branch that finds a NULL id skips the
			// columns it would have read, so the index reaches the packing day columns at the same
			// position on every row.
			while(rs.next()){
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				stop.setStopNumber(rs.getInt(index++));
				stop.setRouteListInstructions(this.getStrFromReader(rs.getCharacterStream(index++)));
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setDeliveryPoint(new DeliveryPoint(id));
				}
				stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
				stop.getRouteControl().getRoute().setDescription(rs.getString(index++));
				// Without a driver, its number and name are skipped; the depot's code and
				// description are skipped the same way below.
				id = rs.getLong(index++);
				if(!rs.wasNull()){	
					stop.getRouteControl().getRoute().setDriver(new Employee(id));
					stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
					stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
				}
				else{
					stop.getRouteControl().getRoute().setDriver(null);
					index++;
					index++;
				}
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.getRouteControl().getRoute().setDepot(new Depot(id));
					stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
					stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
				}
				else{
					stop.getRouteControl().getRoute().setDepot(null);
					index++;
					index++;
				}
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				// Without a route stop, 16 columns are skipped in total: 14 here for the route
				// stop, delivery point and return route with its driver, and 2 in the packing day
				// block below.
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(id));
					stop.getRouteStop().setStopNumber(rs.getInt(index++));
					stop.getRouteStop().setRoutListInstructions(this.getStrFromReader(rs.getCharacterStream(index++)));
					id = rs.getLong(index++);
					if(!rs.wasNull()){
						stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
					}
					else{
						stop.getRouteStop().setDeliveryPoint(null);
					}
					// The delivery point's code, description and address come from the stop's own
					// delivery point, but they are read only inside the route stop branch.
					if(stop.getDeliveryPoint() != null){
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
					}
					else{
						index++;
						index++;
						index++;
					}
					// Without a return route, nine positions are skipped: plant, driving day,
					// number, description, day number, day code, driver id, driver number and
					// driver name.
					id = rs.getLong(index++);
					if(!rs.wasNull()){
						stop.getRouteStop().setReturnRoute(new Route(id));
						stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
						stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
						// The day code is stored under the language of the request.
						stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
						id = rs.getLong(index++);
						if(!rs.wasNull()){
							stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
							stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
							stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
						}
						else{
							stop.getRouteStop().getReturnRoute().setDriver(null);
							index++;
							index++;
						}
					}
					else{
						stop.getRouteStop().setReturnRoute(null);
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					}
				}
				else{
					stop.setRouteStop(null);
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
					index++;
				}
				// The packing day description and deadline belong to the return route; without
				// one, the two columns are skipped.
				if(stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null){
					stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
					stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
					stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
				}
				else{
					index++;
					index++;
				}
				al.add(stop);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Stops with status 0 and 3 of a customer between two driving dates, both included, with the
	 * given delivery fee value; each stop carries its route control and driving date.
	 */
	@Override
	public ArrayList getStopsForCustomer(long customerID, int deliveryFee, Date fromDate, Date toDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			String sqlStatement = 
				"SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
				"  FROM ROUTECONTROL RC, STOP \n" +
				" WHERE RC.DRIVINGDATE BETWEEN ? AND ? " +
				"   AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
				"   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? AND STOP.CHARGEDELIVERYFEE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, fromDate);
			stmt.setDate(idx++, toDate);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, deliveryFee);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while(rs.next()){
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				al.add(stop);
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID, boolean firstRecordOnly) throws ServerArchipelException{
		//if firstRecordOnly ==  true, send only the one with the lowest stopnumber to the client
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		ArrayList<Stop> stops = new ArrayList<Stop>();
		String sqlStatement = "";
		try{
			// Stops with status 0 and 3 of the customer on the route control, with the customer's
			// name, number, extra name and visit address, ordered by stop number; null after an
			// error.
			sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME" +
					"        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
					"FROM STOP, CUSTOMER, address visitaddress " +
					"WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and " +
					"CUSTOMER.CUSTOMER_ID = ? AND " +
					"      STOP.ROUTECONTROL_ID = ? AND " +
					"      CUSTOMER.visitaddress_id = visitaddress.address_id AND " +
					"     ((STOP.STATUS = 0) or " +
					"     (STOP.STATUS = 3)) " +
					"ORDER BY STOP.STOPNUMBER " +
					" ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			while(rs.next()){
				Stop stop = new Stop(rs.getLong(1));
				long routeStopID = rs.getLong(2);
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(routeStopID));
				}
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				stops.add(stop);
				if(firstRecordOnly == true){
					break;
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return stops;
	}

	/**
	 * First stop by stop number of the customer on the route control at exactly that delivery
	 * point, with status 0 or 3; null when there is none.
	 */
	@Override
	public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs = null;
		String sqlStatement = "";
		try{
			sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME" +
					"        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
					"FROM STOP, address visitaddress,CUSTOMER " +
					"WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and " +
					"CUSTOMER.CUSTOMER_ID = ? AND " +
					"      STOP.ROUTECONTROL_ID = ? AND " +
					"      CUSTOMER.visitaddress_id = visitaddress.address_id AND " +
					"     STOP.DELIVERYPOINT_ID = ? AND " +
					"     ((STOP.STATUS = 0) or " +
					"     (STOP.STATUS = 3)) " +
					"ORDER BY STOP.STOPNUMBER " +
					" ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			if(rs.next()){
				Stop stop = new Stop(rs.getLong(1));
				long routeStopID = rs.getLong(2);
				if(!rs.wasNull()){
					stop.setRouteStop(new RouteStop(routeStopID));
				}
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				return stop;
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Sets status 4 on the customer's status 0 stops whose route control drives after inactiveDate
	 * and has packing status 1 or 2, stamping the session user and the time. The progress bar then
	 * advances once. SQL errors are thrown to the caller instead of being handled here.
	 */
	@Override
	public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws SQLException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		long sysUserID = getSession().getSysUserProfile().getID();
		try{
			// The update goes through an inline view of stop joined with route control, and only
			// stop columns are set.
			stmt = con.prepareStatement(
						"update (select s.status, s.systemuser_id, s.timestamp\n" +
						"\t\t\t\tfrom stop s, routecontrol rc\n" +
						"      \twhere s.routecontrol_id = rc.routecontrol_id and\n" +
						"      \t\t\t\ts.customer_link_id = ? and\n" +
						"      \t\t\t\ts.status = ? and\n" +
						"      \t\t\t\trc.drivingdate > ? and\n" +
						"\t     \t\t\t\trc.packingstatus in (?, ?))\n" +
						"set status = ?, systemuser_id = ?, timestamp = ?");
			int i = 1;
			stmt.setLong(i++, customer.getID());
			stmt.setInt(i++, 0);
			stmt.setDate(i++, inactiveDate);
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			stmt.setInt(i++, 4);
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.execute();
			proxyPL.incrementBar();
		}
		finally{
			DbUtils.close(stmt);
		}
	}

  /**
   * Loads the stops with status 0, 3 and 4 on a plant's route controls of one driving date that
   * have OptimizingStatus 0 and packing status 2, 3 or 4, for all routes or a route number range.
   * The result is ordered by route number and stop number.
   */
  @Override
  public ArrayList getAllStopsForExternalRouteOptimization(Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();
    try
    {
      // A stop joins its route stop only together with the route stop's return route, so a route
      // stop without a return route comes back with NULL route stop columns.
      String sqlStatement = new StringBuilder().append("SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n        s.stopnumber, s.routelistinstructions, \n        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n        c.debtor_id, d.name, d.extraname1, \n        c.marketsegment_id, m.code, \n        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n        (select dep.departmentnumber from department dep \n         where dep.customer_id=c.customer_id and rownum<=1), \n         (select dep.description from department dep \n         where dep.customer_id=c.customer_id and rownum<=1), \n        e.employee_id,e.name,  \n         cp.contactperson_id, cp.name, cp.phone \nFROM ROUTE A, ROUTECONTROL rc, plant pl \n      , STOP s left outer join routestop rs \n                    join route rr \n                      on rs.returnroute_id = rr.route_id \n                on s.routestop_id = rs.routestop_id \n                left outer join deliverypoint dp \n                      on dp.deliverypoint_id = s.deliverypoint_id \n                         left outer join contactperson cp \n                           on s.contactperson_id = cp.contactperson_id \n      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n WHERE rc.plant_id = ? \n       and rc.plant_id = pl.plant_id \n       and rc.OptimizingStatus = 0 \n       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n       and rc.drivingdate = ? \n       and rc.ROUTE_ID = A.ROUTE_ID \n ").append(allRoutes ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ").append("      and s.routecontrol_id = rc.routecontrol_id \n ").append("      and s.customer_link_id = c.customer_id \n ").append("      and s.status in (0, 3, 4) \n ").append("      and c.marketsegment_id = m.marketsegment_id \n ").append("      and c.debtor_id = d.customer_id \n ").append(" order by A.ROUTENUMBER, s.stopnumber ").toString();
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++, 2);
      stmt.setLong(idx++, 3);
      stmt.setLong(idx++, 4);
      stmt.setDate(idx++, drivingDate);
      // The route number range applies only when not all routes are requested, and its two
      // placeholders exist only then.
      if (!allRoutes)
      {
        stmt.setInt(idx++, minRouteNumber);
        stmt.setInt(idx++, maxRouteNumber);
      }
      Stop stop = null;
      long id = -1L;
      rs = stmt.executeQuery();
      while (rs.next())
      {
        idx = 1;
        stop = new Stop(rs.getLong(idx++));
        stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
        stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
        stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
        // The driving date from the row is replaced by the requested date, which is equal because
        // the query filters on it.
        stop.getRouteControl().setDrivingDate(drivingDate);
        stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
        stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
        stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
        stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
        stop.setStopNumber(rs.getInt(idx++));
        stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
        stop.setCustomer(new Customer(rs.getLong(idx++)));
        stop.getCustomer().setNumber(rs.getLong(idx++));
        stop.getCustomer().setName(rs.getString(idx++));
        stop.getCustomer().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setDateInactive(rs.getDate(idx++));
        stop.getCustomer().setRemark(rs.getString(idx++));
        stop.getCustomer().setPhoneNo(rs.getString(idx++));
        stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
        stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
        stop.getCustomer().getDebtor().setName(rs.getString(idx++));
        stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
        stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
        // Without a route stop, the return route's id and number are skipped.
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.setRouteStop(new RouteStop(id));
          stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
          stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
        }
        else
        {
          // skip the return route columns
          stop.setRouteStop(null);
          idx++;
          idx++;
        }
        // Without a delivery point, its code, description and address are skipped.
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.setDeliveryPoint(new DeliveryPoint(id));
          stop.getDeliveryPoint().setCode(rs.getString(idx++));
          stop.getDeliveryPoint().setDescription(rs.getString(idx++));
          stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
        }
        else
        {
          idx++;
          idx++;
          idx++;
        }
        // Columns 33 and 34 are the first department number and description found for the customer
        // through rownum; they are stored as allocation method and second extra name.
        stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
        stop.getCustomer().setExtraname2(rs.getString(idx++));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          stop.getCustomer().setServiceEmployee(new Employee(id));
          stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
        }
        else
          idx++;

        stops.add(stop);
      }
      return stops;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return stops;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Finds the stop with the given number on a route control, ignoring statuses 1 and 2, and loads
   * it fully. With several matches the last row read wins; the result is null when none.
   */
  @Override
  public Stop getStopForOptimizingStatusImport(long routeControlID, int stopNr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Stop s = null;
    try
    {
      String sqlStatement =  "select s.stop_id \n from stop s \n where s.routecontrol_id = ? \n       and s.stopnumber = ? \n       and s.status <> ? \n       and s.status <> ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, routeControlID);
      stmt.setInt(idx++, stopNr);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);

      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        s = new Stop(rs.getLong(idx++));
        loadInfo(s);
      }
      return s;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return s;
  }

  /**
   * Sets the in-scan start date to now on the customer's stops on the route control that have none
   * yet and no delivery point.
   */
  @Override
  public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ArrayList<Stop> stops = new ArrayList();
    Stop stop = null;
    try {
      // INSCANSTARTDATE is compared through NVL with a far-past sentinel date, so both NULL and
      // that sentinel count as not yet started.
      String sqlStatement = "select STOP.STOP_ID, "
          + "STOP.ROUTESTOP_ID, "
          + "STOP.STOPNUMBER, "
          + "CUSTOMER.CUSTOMERNUMBER, "
          + "CUSTOMER.NAME, "
          + "STOP.deliverypoint_id "
          + "FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? "
          + "AND       STOP.ROUTECONTROL_ID = ? "
          + "AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, routeControlID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        stop = new Stop(rs.getLong(1));
        long routeStopID = rs.getLong(2);
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(routeStopID));
        }
        stop.setStopNumber(rs.getInt(3));
        stop.setCustomer(new Customer(customerID));
        stop.getCustomer().setNumber(rs.getLong(4));
        stop.getCustomer().setName(rs.getString(5));
        // stops with a delivery point are left out
        rs.getLong(6);
        // Stops with a delivery point are read but not collected.
        if (!rs.wasNull()) {
          continue;
        }
        stops.add(stop);
      }
      // stops is never null here, so the update statement is prepared even when the list is empty.
      if (stops != null) {
        Iterator i = stops.iterator();
        sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
        stmt2 = con.prepareStatement(sqlStatement);
        while (i.hasNext()) {
          stop = (Stop)i.next();
          // Each stop gets its own current timestamp.
          stmt2.setObject(1, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt2.setLong(2, stop.getID());
          stmt2.executeUpdate();
        }
        if (stmt2 != null)
          stmt2.close();
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try
      {
        DbUtils.close(rs, stmt);
        if (stmt2 != null)
          stmt2.close();
      }
      catch (Exception sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
    }
  }

  /**
   * Sets today's date as the soil count start on stops of the distribution point's customer that
   * have none yet and status 0, 3 or 4. Only stops without a delivery point or on the distribution
   * point's delivery point are updated.
   */
  @Override
  public void updateStopsForCompleteSoilCount(long distributionPointID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();
    Stop stop = null;
    try
    {
      // The customer is reached through distribution point and department, and the sentinel date
      // works as in updateStopForInscan.
      String sqlStatement = "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n" +
              "from distributionpoint dp, department d, customer c, \n" +
              "     stop s where dp.distributionpoint_id = ? \n" +
              "      and dp.department_id = d.department_id \n" +
              "      and d.customer_id = c.customer_id \n" +
              "      and s.status in (0, 3, 4) \n" +
              "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n" +
              "      and s.customer_link_id = c.customer_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      rs = stmt.executeQuery();
      long delivPointID = -1L;
      while (rs.next())
      {
        delivPointID = rs.getLong(1);
        stop = new Stop(rs.getLong(2));
        long id = rs.getLong(3);
        // Example: for a distribution point on delivery point 7, stops with delivery point NULL or
        // 7 are kept and a stop with 8 is skipped.
        if ((!rs.wasNull()) && (delivPointID != id))
          continue;
        stops.add(stop);
      }
      if ((stops != null) && (stops.size() > 0))
      {
        // The select is closed before stmt is reused for the updates.
        DbUtils.close(rs, stmt);
        Iterator i = stops.iterator();
        // The date column gets the day without time; the timestamp column gets the exact time.
        java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
        sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
        stmt = con.prepareStatement(sqlStatement);
        while (i.hasNext()) {
          stop = (Stop)i.next();
          stmt.setDate(1, date);
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt.setLong(4, stop.getID());
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

    /**
     * Loads stops with status 0, 3 or 4, with route control, route, driving day, proof of visit,
     * contact flag, driver, reason code and route activity. A positive stop_id loads one stop;
     * otherwise the stops of a customer and a standard delivery's distribution point are loaded.
     * The criteria of sc are appended, and a week number condition is applied through
     * getweeknumber.
     */
    public ArrayList getStopsForVisits(SelectionCriteria sc, StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        Stop stop = null;
        boolean loadInfoForOneStop = false;
        if (stop_id > 0) {
            loadInfoForOneStop = true;
        }
        int filterForWeekNumberOfDrivingDate = -1;
        /*
         * The week number condition is applied separately, so it is taken
         * out of the criteria before getSQLWhere() builds the rest.
         */
        SelectionCriteria.ConditionObject co = null;
        if (sc != null) {
            co = sc.getConditionForField("weekNumberOfDrivingDate");
        }
        // The week number condition is removed from sc and applied as literal SQL, which changes
        // the caller's criteria object.
        if (co != null) {
            filterForWeekNumberOfDrivingDate = ((Integer) co.value).intValue();
            sc.removeCondition(co);
        }
        try {
            String sqlStatement = "       select A.stop_id, A.stopnumber, \n" +
                         "       A.arrivaltime, A.status,\n" +
                         "       A.departuretime, A.travelminutes, A.visitminutes,\n" +
                         "       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n" +
                         "       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n" +
                         "       rc.routecontrol_id, rc.drivingdate, \n" +
                         "       r.route_id, r.routenumber, r.description, r.drivingday_id, " +
                         "       (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n" +
                         "           and LANGUAGE_ID = ?), " +
                         "       povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n" +
                         "       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n" +
                         "       emp.employee_id, emp.employeenumber, emp.name,\n" +
                         "       A.reasoncode_id, " +
                         PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") + 
                         "       , r.active " +
                         "  from stop A" + "  left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";

            // In list mode the distribution point test is part of the LEFT JOIN condition, so a
            // stop without proof of visit for that point is still returned, with NULL proof of
            // visit columns.
            if (!loadInfoForOneStop) {
                sqlStatement = sqlStatement + "  and povh.distributionpoint_link_id = ? \n";
            }
            // The driver is the employee of the route control's plant with its driver number, else
            // the lowest employee id with that number, else the route's driver.
            sqlStatement = sqlStatement + "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n" +
                     "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n" +
                     "                                      A.deliverypoint_id, " +
                     "  route r, routecontrol rc, day, \n" +
                     " (select rc2.routecontrol_ID, " +
                     "              coalesce((select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), " +
                     "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), " +
                     "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id " +
                     "       from routecontrol rc2 " +
                     "      ) x left outer join employee emp on x.emp_id = emp.employee_id " +
                     " where A.status in (0, 3, 4) \n" +
                     "   and A.routecontrol_id = rc.routecontrol_id \n" +
                     "   and rc.route_id = r.route_id \n " +
                     "   and x.routecontrol_id = rc.routecontrol_id ";
            // In list mode, stops without a delivery point or on the standard delivery's delivery
            // point match; in single mode, only the stop id is tested.
            if (!loadInfoForOneStop) {
                sqlStatement = sqlStatement + " and A.customer_link_id = ? \n" + " and ( nvl(A.deliverypoint_id, 0) = 0 or A.deliverypoint_id = ? ) \n";
            } else {
                sqlStatement = sqlStatement + " and A.Stop_Id = ? \n";
            }

            sqlStatement = sqlStatement + " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // The week number is concatenated into the SQL as an integer literal.
            if (filterForWeekNumberOfDrivingDate > -1) {
                sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " + filterForWeekNumberOfDrivingDate);
            }
            sqlStatement = sqlStatement.concat(" order by rc.drivingdate, r.routenumber, r.description ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Two language ids are bound first, then the values for the chosen mode, then the
            // criteria values from the running index.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            if (!loadInfoForOneStop) {
                stmt.setLong(index++, sd.getDistributionPoint().getID());
                stmt.setLong(index++, cust.getID());
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID());
            } else {
                stmt.setLong(index++, stop_id);
            }
            if (sqlWhere != null) {
                this.doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                stop = new Stop();
                stop.setID(rs.getLong(1));
                stop.setStopNumber(rs.getInt(2));

                stop.setArrivalTime(rs.getTime(3));

                stop.setStatus(rs.getInt(4));

                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setDeliveryFee(rs.getInt(9));
                stop.setContainerNumber(rs.getString(10));
                stop.setSoilCountStartDate(rs.getTimestamp(11));
                stop.setInscanStartDate(rs.getTimestamp(12));
                stop.setTimestamp(rs.getTimestamp(13));
                stop.setSystemUserID(rs.getLong(14));

                stop.setRouteControl(new RouteControl(rs.getLong(15)));
                stop.getRouteControl().setDrivingDate(rs.getDate(16));
                stop.getRouteControl().setRoute(new Route(rs.getLong(17)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(18));
                stop.getRouteControl().getRoute().setDescription(rs.getString(19));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(20)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(21)));
                // Proof of visit occupies columns 22 to 25. Without one, the index jumps to 26,
                // the contact column.
                int idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    stop.getProofOfVisitHistory().setScanned(rs.getString(idx++).equals("Y"));
                } else {
                    stop.setProofOfVisitHistory(null);
                    // skip the remaining proof of visit columns
                    idx = 26;
                }
                // The lowest contact id only decides the contact flag.
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setHasContact(true);
                } else {
                    stop.setHasContact(false);
                }
                // The driver is set on the route control. Without one, the route's driver is
                // cleared and the driver number and name columns are skipped.
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.getRouteControl().setDriver(new Employee(emp_id));
                    stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                    stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                } else {
                    stop.getRouteControl().getRoute().setDriver(null);
                    idx += 2;
                }


                // Without a reason code, its description column is skipped.
                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(reasonCode_id));
                    stop.getReasonCode().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    stop.setReasonCode(null);
                    idx++;
                }

                // The route's active flag is the last column.
                stop.getRouteControl().getRoute().setActive(rs.getString(idx++).equalsIgnoreCase("Y") ? true : false);
                
                
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * Returns the stops of the customer for the given distribution point,
     * see the five-argument variant.
     */
    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint,
            int year, long processingBusinessUnitID) throws ServerArchipelException {
        // Same as the five-argument variant with checkStopsWihtoutDistributionPoint set to false.
        return getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    /**
     * Returns the stops of the customer whose driving date lies in the given year
     * and not more than 31 days back, for the processing plant (or the current plant).
     * @param checkStopsWihtoutDistributionPoint true for all stops of the customer,
     * regardless of any distribution point, or false for only the stops of the
     * distribution point distributionPointID
     */
    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint,
            int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        // Driving dates are limited to 31 days back onward and to the given year. A route stop is
        // attached only when the driving date falls inside its active period.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try {

            String sqlStatement = "  select rc.routecontrol_id, " +
                    "         rc.drivingdate, "+
                    "         rc.originaldrivingdate, " +
                    "         s.stop_id, " +
                    "         s.status," +
                    "         s.routestop_id," +
                    "         rs.Dateactive," +
                    "         rs.Dateinactive " +
                    "  from stop s " +
                    " left outer join routestop rs on s.routestop_id = rs.routestop_id, routecontrol rc ";
            // With a distribution point, the point is joined, and stops without a delivery point
            // or on the point's delivery point qualify. Without one, all stops of the customer
            // qualify and no point placeholder is bound.
            if (!checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement + ", distributionpoint dp ";
            }
            sqlStatement = sqlStatement +
                    "  where " +
                    "       s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement +
                        "  and dp.distributionpoint_id = ? ";
            }
            sqlStatement = sqlStatement +
                    "  and rc.drivingdate >= (trunc(sysdate) - 31) " +
                    "  and year(rc.drivingdate) = ? " +
                    "  and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint) {

                sqlStatement = sqlStatement +
                        "                                            and (  nvl(s.deliverypoint_id, 0) = 0 " +
                        "                                              or" +
                        "                                              s.deliverypoint_id = dp.deliverypoint_id) ";
            }
            // make sure that the stops belong to the plant only
            sqlStatement = sqlStatement + " and rc.plant_id = ?"  + 
                    " order by rc.drivingdate, s.status ";
            
            // In this mode a further descending sort key is appended that maps statuses 1 and 2 to
            // 999.
            if (checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement + ", decode (s.status," +
                        "1, 999," +
                        "2, 999," +
                        "s.status) desc";
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (!checkStopsWihtoutDistributionPoint) {
                stmt.setLong(index++, distributionPointID);
            }
            stmt.setInt(index++, year);
            stmt.setLong(index++, customerIDOfDistribPoint);
            // the processing plant, or else the plant of the current business unit
            if (processingBusinessUnitID > 0) {
                stmt.setLong(index++, processingBusinessUnitID);
            } else {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            }

            rs = stmt.executeQuery();
            RouteControl rc = null;
            java.sql.Date drivingDate; 
            Stop stop = null;
            while (rs.next()) {
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    // Example: with active date D1 and inactive date D2, a driving date equal to
                    // D1 keeps the route stop and one equal to D2 drops it.
                    if ((ABSUtil.compareSQLDates(drivingDate, activeDate) >= 0 ) &&
                            (ABSUtil.compareSQLDates(drivingDate, inactiveDate) < 0 )) {
                        stop.setRouteStop(new RouteStop(id));
                    } else {
                        stop.setRouteStop(null);
                    }
                } else {
                    stop.setRouteStop(null);
                }
                
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * The customer's most recent stop with status 0, 3 or 4 on a route control with a driving date
     * up to today and POCKETPCSTATUS 1, taken as the one with the highest stop id; null when none.
     */
    public Stop getRecentStopForPDA(long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            String sqlStatement = "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER " + " from STOP S , ROUTECONTROL RC " + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and " + "  RC.DRIVINGDATE <= ? and " + "  S.CUSTOMER_LINK_ID = ? and " + "  ((S.STATUS = 0) or " + "  (S.STATUS = 3) or " + "  (S.STATUS = 4)  )  and RC.POCKETPCSTATUS = 1" + " order by 1 desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, today);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                return stop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Stop numbers and statuses of the customer's stops on the delivery date. When there are none,
     * it falls back to the stop numbers of stops on the customer's route stops whose routes drive
     * on that weekday, without a delivery point or with the given one.
     */
    public ArrayList getStopsForPendingDeliveries(java.sql.Date deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
        	String sqlStatement = "select distinct(s.stopnumber),s.status from routecontrol rc, stop s\n" +
                     " where s.routecontrol_id = rc.routecontrol_id and s.customer_link_id = ? \n" +
                     "  and rc.drivingdate = ? ";
        	stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customer_ID);
	        stmt.setDate(2, deliveryDate);
	        rs = stmt.executeQuery();
	        allStops = new ArrayList();
	        while (rs.next()) {
	            stop = new Stop();
	            stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
	            allStops.add(stop);
	       }
	       // if could not determine the stop that way, then find related to a route:
	       if (allStops.size() == 0) {
	            DbUtils.close(stmt);
	            // The fallback ignores dates, so it can return numbers from any route control of
	            // the matching routes; DISTINCT removes repeats and no status is set.
	            sqlStatement = "select distinct(s.stopnumber) \n" +
	                 "   from routestop rs, route r, stop s\n" +
	                 "     where rs.route_id = r.route_id \n" +
	                 "       and r.drivingday_id = ? \n" +
	                 "       and rs.customer_id = ?  \n" +
	                 "       and ((nvl(s.deliverypoint_id, 0) = 0) or (s.deliverypoint_id = ?))\n" +
	                 "       and s.routestop_id = rs.routestop_id  ";
	            stmt = con.prepareStatement(sqlStatement);
	            // The weekday is converted with the ABS day numbering that route driving days use.
	            stmt.setInt(1, ABSUtil.getABSDayOfWeek(deliveryDate));
	            stmt.setLong(2, customer_ID);
	            stmt.setLong(3, deliveryPoint_ID);
	            rs = stmt.executeQuery();
	            allStops = new ArrayList();
	            while (rs.next()) {
	                stop = new Stop();
	                stop.setStopNumber(rs.getInt(1));
	                allStops.add(stop);
	           }
	       }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }
    
    /**
     * Convenience wrapper for a single stop.
     */
    public void unlinkFromStop(long stopID, String tableName) throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(stopList, tableName);
    }
    /**
     * Clears STOP_ID, and stamps user and time, in every row of the named table that points to one
     * of the stops. The table name is inserted into the SQL text as given, and an empty or null
     * list does nothing.
     */
    public void unlinkFromStop(ArrayList stopList, String tableName) throws ServerArchipelException {
        if ((stopList == null) || (stopList.size() == 0)) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " UPDATE " +  tableName +
                        "    SET STOP_ID = NULL, " +
                        "        SYSTEMUSER_ID = ?, " +
                        "        TIMESTAMP = ? " +
                        "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            // Stop ids start at placeholder 3, after user and timestamp.
            for (int i = 0; i < stopList.size(); i++) {
                stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());
            }
            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the status 0 and 3 stops of the given route controls with route, customer, route stop
     * and delivery point, ordered by driving date, route number, stop number and customer number.
     * Returns null for a null or empty id list.
     */
    @Override
    public ArrayList getStopsForLinkOrdersToRouteControl(ArrayList routeControlIds) throws ServerArchipelException {

        if ((routeControlIds == null) || routeControlIds.size()==0) {
            return null;    
        }
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int idx;

        ArrayList data = new ArrayList();

        try {

            // large id lists are passed through the REPORTPARAM table instead of an IN list
            boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1;
            StringBuilder sb = null;

            // More than 900 ids are written into REPORTPARAM rows and joined through one report
            // parameter id. Up to 900 are written as a literal IN list, which keeps the list below
            // the database's IN-list limit.
            if (useTempTable) {
                String sqlStatementTemp = "";
                ArrayList params = new ArrayList();

                ReportParam rp = null;
                for (Iterator it = routeControlIds.iterator(); it.hasNext();) {
                    long id = (Long) it.next();
                    rp = new ReportParam(id);
                    params.add(rp);
                }

                if (params.size() > 0) {
                    // All ids share the single report parameter id returned here.
                    reportParamID = pdReportParam.createReportParams(params);
                }

            } else {
                // Example: ids 3, 8 and 12 become "3, 8, 12 ".
                sb = new StringBuilder("");
                for (int i = 0; i < routeControlIds.size(); i++) {
                    long routeControlId = (Long) routeControlIds.get(i);
                    sb.append(routeControlId).append(i < routeControlIds.size() - 1 ? ", " : " ");
                }
                sqlIn += sb.toString();
            }
            String sqlStatement = "";
            sqlStatement += "select rc.routecontrol_id, rc.drivingdate, \n";
            sqlStatement += "       rc.route_id, r.routenumber, r.description, \n";
            sqlStatement += "       st.stop_id, st.stopnumber, st.status, \n";
            sqlStatement += "       st.customer_link_id, c.customernumber, c.name, \n";
            sqlStatement += "       st.routestop_id, st.deliverypoint_id\n";
            sqlStatement += "from routecontrol rc, route r, \n";
            sqlStatement += "     stop st      , customer_link c \n";
            sqlStatement += useTempTable ? ", REPORTPARAM RP " : "";
            sqlStatement += "where rc.route_id = r.route_id \n";
            sqlStatement += "      and rc.routecontrol_id = st.routecontrol_id \n";
            sqlStatement += "      and st.customer_link_id = c.customer_id \n";
            sqlStatement += useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND RP.REPORTPARAM_ID = ? "
                    : " and rc.routecontrol_id in (" + sqlIn + ") ";
            sqlStatement += "\n";
            sqlStatement += "      and st.status in (" + 0
                    + ", " + 3 + ") \n";
            sqlStatement += "order by rc.drivingdate, r.routenumber, st.stopnumber, c.customernumber ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            if (useTempTable) {
                stmt.setLong(idx++, reportParamID);
            }

            long id = -1;

            rs = stmt.executeQuery();

            Stop s = null;
            RouteControl rc = null;

            while (rs.next())
            {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));

                id = rs.getLong(idx++);
                if( rs.wasNull() == false )
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);

                id = rs.getLong(idx++);
                if( rs.wasNull() == false )
                    s.setDeliveryPoint( new DeliveryPoint(id) );
                else
                    s.setDeliveryPoint(null);


                s.setRouteControl(rc);

                data.add(s);
            }

            // The temporary rows are removed only after a complete read.
            if (useTempTable) {
                genericRemove(reportParamID, ReportParam.class);
            }

        }catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return data;
        }finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }



    /**
     * Returns the status 2 stop that was moved into stopID, with its route control and route. With
     * several such stops the last row wins; the result is null when none.
     */
    @Override
    public Stop getMoveOutStopForLinkOrdersToRouteStatusControl( long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int idx;
        Stop stop = null;

        try {
            String sqlStatement = "";

            sqlStatement += "select rc.routecontrol_id, rc.drivingdate, \n";
            sqlStatement += "       rc.route_id, r.routenumber, r.description, \n";
            sqlStatement += "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n";
            sqlStatement += "       st.routestop_id, st.deliverypoint_id \n";
            sqlStatement += "from routecontrol rc, route r, \n";
            sqlStatement += "     stop st ";
            sqlStatement += "where rc.route_id = r.route_id \n";
            sqlStatement += "      and rc.routecontrol_id = st.routecontrol_id \n";
            sqlStatement += "      and st.movedtostop_id = ? \n";
            sqlStatement += "      and st.status = 2 ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            long id = -1;

            stmt.setLong(idx++, stopID);
            rs = stmt.executeQuery();

            RouteControl rc = null;

            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                stop = new Stop(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.setStatus(rs.getInt(idx++));
                id = rs.getLong(idx++);

                // The delivery point is read only for stops with a route stop. Otherwise its
                // column is skipped and no delivery point is set.
                if( rs.wasNull() == false )
                {
                    stop.setRouteStop(new RouteStop(id));

                    id = rs.getLong(idx++);
                    if (rs.wasNull() == false)
                        stop.setDeliveryPoint(new DeliveryPoint(id));
                    else
                        stop.setDeliveryPoint(null);
                }
                else
                {
                    stop.setRouteStop(null);
                    idx++;
                }
                stop.setRouteControl(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return stop;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stop;
    }


    /**
     * Returns the id of a stop with status 3, 0 or 2 of the customer on the route's control for
     * the date, without a delivery point or, when deliveryPointId is positive, with that one; -1
     * when none. With several matches the first row returned is used.
     */
    @Override
    public long getActiveStop(long routeId,
            Date date,
            long customerId,
            long deliveryPointId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;



        int idx;
        long id = -1;
        try {
            String sqlStatement = "";

            sqlStatement += "SELECT s.stop_id \n";
            sqlStatement += "FROM routecontrol rc, STOP s ";
            sqlStatement += "WHERE rc.route_id = ? \n";
            sqlStatement += "      AND rc.drivingdate = ? \n";
            sqlStatement += "      AND rc.routecontrol_id = s.routecontrol_id \n";
            sqlStatement += "      AND s.customer_link_id = ? \n";
            sqlStatement += (deliveryPointId > 0) ? "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n"
                    : "      AND s.deliverypoint_id IS NULL \n";
            sqlStatement += "      AND (s.status = ? OR s.status = ? OR s.status = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, routeId);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);

            if (deliveryPointId > 0) {
                stmt.setLong(idx++, deliveryPointId);
            }

            stmt.setInt(idx++, 3);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();

            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }



    /**
     * Returns the customer's first stop by stop number on the route control that does not have
     * status 1 or 2, without a delivery point or with deliveryPointID. When there is none, it
     * creates one with stop number 0, status 0, stop type 4, the given fee and the optional
     * delivery point and contact person.
     */
    @Override
    public Stop getStopForCustomerForRoute( long routeControlID, long customerID,
            long deliveryPointID, long contactPersonID, int deliveryFee) throws ServerArchipelException {


        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop stop = null;

        try {

            String sqlStatement = "";

            sqlStatement += "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER ";
            sqlStatement += "from STOP S ";
            sqlStatement += "where S.ROUTECONTROL_ID = ? ";
            sqlStatement += "and S.STATUS <> " + 1 + " and ";
            sqlStatement += " S.STATUS <> " + 2 + " and ";
            sqlStatement += " S.CUSTOMER_LINK_ID = ? and ";
            sqlStatement += " (nvl(S.DELIVERYPOINT_ID, 0) = 0 or ";
            // deliveryPointID is always bound, so a non-positive value matches only stops without
            // a delivery point.
            sqlStatement += " S.DELIVERYPOINT_ID = ? ) ";
            sqlStatement += "order by S.STOPNUMBER asc";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();

            if (rs.next() == false) {
                stop = new Stop();
                stop.setRouteControl( new RouteControl(routeControlID));
                stop.setRouteStop(null);
                stop.setCustomer(new Customer(customerID));
                stop.setStopNumber(0);
                stop.setTravelMinutes(0);
                stop.setVisitMinutes(0);
                stop.setStatus(0);
                stop.setDeliveryFee(deliveryFee);
                if (deliveryPointID > 0) {
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                } else {
                    stop.setDeliveryPoint(null);
                }

                if (contactPersonID > 0) {
                    stop.setContactPerson(new ContactPerson(contactPersonID));
                } else {
                    stop.setContactPerson(null);
                }
                stop.setStopType(4);

                // create returns the new id, which is set on the returned object.
                stop.setID(this.create(stop));
            }
            else {
                // An existing stop comes back with only its id, route control and stop number.
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stop;
    }



    /**
     * Variant that does not require an arrival time.
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(long deliveryPointID,
            long customerID) throws ServerArchipelException {
        return getMostRecentDelivSignature(deliveryPointID, customerID, false);
    }

    /**
     * Returns person identification, user, timestamp and GPS data of the latest signature (highest
     * stop id) that has GPS width and length, for the delivery point. If there is none, it uses
     * the latest such signature on the customer's stops without a delivery point. Optionally only
     * stops with an arrival time count; the result is null when neither query finds a row.
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(long deliveryPointID,
            long customerID,
            boolean arrivalTimeFilled) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        DeliverySignature deliverySignature = null;

        int idx;

        try {
            String sqlStatement = "";

            sqlStatement += "  select ds.personidentification, ";
            sqlStatement += "         ds.systemuser_id, ";
            sqlStatement += "         ds.timestamp, ";
            sqlStatement += "         ds.gpstime, ";
            sqlStatement += "         ds.gpswidth, ";
            sqlStatement += "         ds.gpslength ";
            sqlStatement += "    from deliverysignature ds, stop s ";
            sqlStatement += "   where ds.stop_id = s.stop_id ";
            sqlStatement += "     and s.deliverypoint_id = ? ";
            sqlStatement += "     and ds.gpswidth is not null ";
            sqlStatement += "     and ds.gpslength is not null ";
            sqlStatement += (arrivalTimeFilled ? " and s.arrivaltime is not null " : "");
            sqlStatement += "   order by ds.stop_id desc ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, deliveryPointID);

            rs = stmt.executeQuery();

            // found stays true when the first query already has a row positioned; otherwise the
            // second query runs and its first row is tested in the combined condition below.
            boolean found = true;
            if (!rs.next()) {
                found = false;
                DbUtils.close(rs, stmt);
                sqlStatement = "";
                sqlStatement += "  select ds.personidentification, ";
                sqlStatement += "         ds.systemuser_id, ";
                sqlStatement += "         ds.timestamp, ";
                sqlStatement += "         ds.gpstime, ";
                sqlStatement += "         ds.gpswidth, ";
                sqlStatement += "         ds.gpslength ";
                sqlStatement += "    from deliverysignature ds, stop s ";
                sqlStatement += "   where ds.stop_id = s.stop_id ";
                sqlStatement += "     and nvl(s.deliverypoint_id, 0) = 0 ";
                sqlStatement += "     and s.customer_link_id = ? ";
                sqlStatement += "     and ds.gpswidth is not null ";
                sqlStatement += "     and ds.gpslength is not null ";
                sqlStatement += (arrivalTimeFilled ? " and s.arrivaltime is not null " : "");
                sqlStatement += "   order by ds.stop_id desc ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, customerID);

                rs = stmt.executeQuery();
            }

            // With found true, the short-circuit skips rs.next(), so the row positioned by the
            // first query is the one read.
            if (found || rs.next()) {

                deliverySignature = new DeliverySignature();

                idx = 1;

                deliverySignature.setPersonIdentification(rs.getString(idx++));
                deliverySignature.setSystemUserID(rs.getLong(idx++));
                deliverySignature.setTimestamp(rs.getTimestamp(idx++));
                deliverySignature.setGpsTime(rs.getString(idx++));
                deliverySignature.setGpsWidth(rs.getString(idx++));
                deliverySignature.setGpsLength( rs.getString(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliverySignature;
    }

    /**
     * Returns the stop's coordinates: the delivery point's GPS values, else its delivery address,
     * else the customer's visit address. The customer is joined through the delivery point, so a
     * stop without a delivery point yields no row, and the Address returned is then an empty new
     * one.
     */
    @Override
    public Address getStopAddressCoordinates(long stopID) throws ServerArchipelException {


        String sql = "SELECT COALESCE(dp.gpslatitude, dpa.latitude, cda.latitude) lat, \n" +
        "       COALESCE(dp.gpslongitude, dpa.longitude, cda.longitude) lon \n" +
        "  FROM STOP s \n" +
        "  LEFT OUTER JOIN deliverypoint dp \n" +
        "    ON s.deliverypoint_id = dp.deliverypoint_id \n" +
        "  LEFT OUTER JOIN address dpa \n" +
        "    ON dpa.address_id = dp.deliveryaddress_id \n" +
        "  JOIN customer c \n" +
        "    ON c.customer_id = dp.customer_id \n" +
        "  JOIN address cda \n" +
        "    ON cda.address_id = c.visitaddress_id \n" +
        "    and s.stop_id = ? ";


        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Also returned from the error path, so callers get an object without coordinates instead
        // of null.
        Address address = new Address();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();

            if (rs.next()) {

                address.setLatitude(rs.getString(1));
                address.setLongitude(rs.getString(2));
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return address;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return address;
    }


    /**
     * Recomputes visit and travel minutes for all stops of a route control except those with
     * status 1 and 2, in one UPDATE. Errors are thrown to the caller.
     */
    @Override
    public void updateVisitAndTranvelMinutesForRC(long rcID) throws Exception {


        PreparedStatement stmt = null;
        int idx = 1;

        Connection con = Transaction.getConnection();

        try {


            String sqlStatement = "";

            sqlStatement += "update stop s ";
            // Date differences are in days, hence the multiplication by 24 and 60 and the
            // truncation to whole minutes. Example: arrival 10:00 and departure 10:25 give 25;
            // missing times give 0.
            sqlStatement += "   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), ";
            // Travel minutes count from the latest departure among earlier stops of the route
            // control, or from the route control's start time for the first stop. Example: a
            // previous departure of 09:40 and an arrival of 10:00 give 20.
            sqlStatement += "       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( ";
            sqlStatement += "                                  (select max(s2.departuretime) ";
            sqlStatement += "                                     from stop s2 ";
            sqlStatement += "                                    where s2.routecontrol_id = s.routecontrol_id ";
            sqlStatement += "                                      and s2.status <> ? ";
            sqlStatement += "                                      and s2.status <> ? ";
            sqlStatement += "                                      and s2.arrivaltime < s.arrivaltime), ";
            sqlStatement += "                                  (select rc.starttime ";
            sqlStatement += "                                     from routecontrol rc ";
            sqlStatement += "                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) ";
            sqlStatement += "  where s.routecontrol_id = ? ";
            sqlStatement += "    and s.status <> ? ";
            sqlStatement += "    and s.status <> ? ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            // The first two values exclude statuses 1 and 2 from the previous-stop search; the
            // last two exclude them from the updated stops.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, rcID);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);

            stmt.execute();

        } finally {
            DbUtils.close(stmt);
        }
        return;
    }

  /**
   * Lists the packing notes of a route control for the delivery note export, one Stop per note.
   * Stops with status 1 or 2 are skipped, as are notes whose status equals pnCancelledID or
   * pnCompletedID. The values are carried in fields of Stop, RouteStop, Customer and DeliveryPoint
   * by column position, not by meaning.
   */
  @Override
  public ArrayList getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList allStops = null;

    long pnCancelledID = AppServer.getInstance().getStatusID("PN","40", getSession().getLocale());
    long pnCompletedID = AppServer.getInstance().getStatusID("PN","30", getSession().getLocale());

    //Retrieve the route object:
    Route route = new Route(routeControl.getRoute().getID());
    // The route is loaded to get its plant for the signature lookup.
    genericLoad(route);

    try
    {
      // The delivery point is the stop's own, or else the lowest-id active point among the
      // customer's active points with the lowest code. The person identification comes from the
      // latest signed stop of the same route stop, else the latest signed stop at that delivery
      // point on routes with the same driving day and plant.
      String sqlStatement =
        "select pn.packingnote_id," +
        " \t\t\t\tpn.notenumber," +
        "         s.routecontrol_id," +
        "        s.stopnumber," +
        "        c.customernumber," +
        "        dp.code," +
        "        c.name," +
        "        c.extraname1," +
        "        (select dip2.description" +
        "            from distributionpoint dip2" +
        "          where dip2.distributionpoint_id = pn.distributionpoint_id)," +
        "  \t\t\t\tcoalesce(a.street, va.street)," +   //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        coalesce(a.zipcode, va.zipcode)," + //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        coalesce(a.city, va.city)," +       //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        c.phoneno," +
        "        (          select ds.personidentification" +
        "           from deliverysignature ds" +
        "           where ds.stop_id = coalesce(( select max(s2.stop_id)" +
        "                                           from stop s2, deliverysignature ds2" +
        "                                          where ds2.stop_id = s2.stop_id" +
        "                                            and s2.routestop_id = s.routestop_id)," +
        "                                       ( select max(s2.stop_id)" +
        "                                           from stop s2, deliverysignature ds2," +
        "                                                 routestop rs2, route r2" +
        "                                          where ds2.stop_id = s2.stop_id \n" +
        "                                           and s2.routestop_id = rs2.routestop_id" +
        "                                            and rs2.route_id = r2.route_id" +
        "                                            and s2.deliverypoint_id = dp.deliverypoint_id" +
        "                                            and r2.drivingday_id = ?" +
        "                                            and r2.plant_id = ?)," +
        " \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t-1)" +
        "        )," +
        "        (" +
        "        select d.customernumber" +
        "           from customer d" +
        "          where d.customer_id = c.debtor_id" +
        "        )," +
        "        dpoh.starttime," +
        "        dp.breakstarttime," +
        "        dp.breakendtime," +
        "        dpoh.endtime," +
        "        s.routelistinstructions," +
        "         (select dip2.driverinstruction" +
        "            from distributionpoint dip2" +
        "           where dip2.distributionpoint_id = pn.distributionpoint_id)," +
        "        (select bu.code" +
        "           from businessunit bu" +
        "          where bu.businessunit_id = pn.processbusinessunit_id" +
        "        )," +
        "        case when exists(" +
        "             select 1" +
        "               from productlistpercustomer plpc, product p" +
        "              where plpc.customer_id = c.customer_id" +
        "                and plpc.product_id = p.product_id" +
        "                and p.mountingproduct = 'Y'" +
        "        ) then 'Y' else 'N' end," +
        "        rs.stoptype," +
        "        c.signaturerequired" +
        "   from stop                          s" +
        "        left outer join routestop rs on rs.routestop_id = s.routestop_id," +
        "        packingnote                   pn," +
        "        customer                      c," +
        "        deliverypoint                 dp" +
        "        left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id" +
        "                                                     and dpoh.day_id = ?" +
        "        left outer join address a on a.address_id = dp.deliveryaddress_id," +
        " \t\t\t\taddress                       va" +
        "  where s.routecontrol_id = ?" +
        "    and s.status <> 1" +
        "    and s.status <> 2" +
        "    and pn.stop_id = s.stop_id" +
        "    and s.customer_link_id = c.customer_id" +
        "    and dp.deliverypoint_id =" +
        "        coalesce(s.deliverypoint_id," +
        "                 (select min(dp2.deliverypoint_id)" +
        "                    from deliverypoint dp2" +
        "                   where dp2.active = 'Y'" +
        "                     and dp2.customer_id = s.customer_link_id" +
        "                     and dp2.code =" +
        "                           (select min(dp3.code)" +
        "                              from deliverypoint dp3" +
        "                             where dp3.active = 'Y'" +
        "                               and dp3.customer_id = s.customer_link_id)" +
        "                     ))" +
        "    and va.address_id = c.visitaddress_id" +
        "    and pn.status_id <> ?" +
        "    and pn.status_id <> ?" +
        "  order by pn.packingnote_id ";

      stmt = con.prepareStatement(sqlStatement);
      int param = 1;
      // Binding order: driving day and plant for the signature sub-select, driving day for the
      // opening hours join, the route control, then the two excluded packing note statuses.
      stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
      stmt.setLong(param++, route.getPlant().getID());
      stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
      stmt.setLong(param++, routeControl.getID());

      stmt.setLong(param++, pnCancelledID);
      stmt.setLong(param++, pnCompletedID);
      rs = stmt.executeQuery();

      allStops = new ArrayList();

      while(rs.next())
      {
        Stop stop = new Stop();
        RouteStop routeStop = new RouteStop();
        DeliveryPoint dp = new DeliveryPoint();
        stop.setRouteStop(routeStop);
        stop.setCustomer(new Customer());
        stop.getCustomer().setVisitAddress(new Address());
        routeStop.setDeliveryPoint(dp);

        int idx=1;
        // Mapping by position: packing note id into the route stop id, note number into the stop
        // id, route control id into the system user id, distribution point description into
        // extraname2, signer identification into email, debtor number into bill-to, opening start
        // and end into arrival and departure, driver instruction into sold-to, business unit code
        // into container number, and mounting product flag into the contact flag.
        stop.getRouteStop().setID(rs.getLong(idx++));
        stop.setID(rs.getLong(idx++));
        stop.setSystemUserID(rs.getLong(idx++));
        stop.setStopNumber(rs.getInt(idx++));
        stop.getCustomer().setNumber(rs.getLong(idx++));
        dp.setCode(rs.getString(idx++));
        stop.getCustomer().setName(rs.getString(idx++));
        stop.getCustomer().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setExtraname2(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
        stop.getCustomer().setPhoneNo(rs.getString(idx++));
        stop.getCustomer().setEMail(rs.getString(idx++));

        stop.getCustomer().setBillToCustomer(rs.getString(idx++));
        stop.setArrivalTime(rs.getTime(idx++));
        dp.setBreakStartTime(rs.getTime(idx++));
        dp.setBreakEndTime(rs.getTime(idx++));
        stop.setDepartureTime(rs.getTime(idx++));
        String text = rs.getString(idx++);
        // Line breaks in the texts become spaces and NULL becomes an empty string, keeping each
        // note on one export line.
        stop.setRouteListInstructions(text != null ? text.replaceAll ("\n", " ") : "");

        text = rs.getString(idx++);
        stop.getCustomer().setSoldToCustomer(text != null ? text.replaceAll ("\n", " ") : "");
        stop.setContainerNumber(rs.getString(idx++));
        stop.setHasContact(rs.getString(idx++).equalsIgnoreCase("Y"));

        stop.getRouteStop().setStopType(rs.getInt(idx++));
        stop.getCustomer().setSignatureRequired(rs.getString(idx++).equalsIgnoreCase("Y"));

        allStops.add(stop);
      }

    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return allStops;
  }

  /**
   * Detaches every stop from the given route stop in one update.
   */
  @Override
  public void updateStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      String sqlStatement =
        " update stop" +
        "    set routestop_id = null, systemuser_id = ?, timestamp = ?" +   //change systemuser and timestamp of stop, so stop-records are set to be re-synced.
        "  where routestop_id = ? ";


      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, fromRouteStopID);

      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Sets each stop's usage report email status on a route control to 1 or 0. The delivery point's
   * CNTUSAGEREPORTTOEMAIL flag decides when the stop has a delivery point, and the customer's flag
   * decides otherwise. A flag other than Y or N matches no WHEN, so the CASE yields NULL.
   */
  @Override
  public void updateEmailStatusForStops(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      String sqlStatement =
        "UPDATE stop s" +
				"\n" +
        "   SET s.emailstatuscntusagerpt = CASE\n" +
        //1° case: in case dp.cntusagereporttoemail = N, ==>0: reset email status
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
        "                                     ?\n" +
        //2° case: in case dp.cntusagereporttoemail = Y ==>1: status = needs to create PDF
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
        "                                     ?\n" +
        //3° case: in case cust.cntusagereporttoemail = N ==> 0: reset email status
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                            LEFT OUTER JOIN customer c\n" +
        "                                              ON c.customer_id =\n" +
        "                                                 st.customer_link_id\n" +
        "                                           WHERE st.deliverypoint_id IS NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
        "                                     ?\n" +
        //4° case: in case cust.cntusagereporttoemail = Y ==>1: status = needs to create PDF
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                            LEFT OUTER JOIN customer c\n" +
        "                                              ON c.customer_id =\n" +
        "                                                 st.customer_link_id\n" +
        "                                           WHERE st.deliverypoint_id IS NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
        "                                     ?\n" +
        "                                  END" +
				"\n" +
        " WHERE s.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
			stmt.setLong(idx++, 0L);              //= 0
			stmt.setLong(idx++, 1L);              //= 1
			stmt.setLong(idx++, 0L);              //= 0
			stmt.setLong(idx++, 1L);              //= 1
			stmt.setLong(idx++, routeControlID);

      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Sets the usage report email status of every stop on the route control: 1 with a reason code, 0
   * without.
   */
  @Override
  public void updateAllStopsWithReasonCode(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      String sqlStatement =
        "UPDATE stop s" +
				"\n" +
        "   SET s.emailstatuscntusagerpt = CASE\n" +
        //1° case: stop with a reason code ==>1
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                           WHERE s.stop_id = st.stop_id\n" +
        "                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
        "                                     ?\n" +
        //2° case: indien geen stop met een exceptie gevonden, stop reset naar 0:
				"                                    ELSE\n" +
				"                                     ?\n" +
				"                                  END\n" +
				"\n" +
				" WHERE s.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
			stmt.setLong(idx++, 1L);    //= 1
			stmt.setLong(idx++, 0L);    //= 0
			stmt.setLong(idx++, routeControlID);

      stmt.executeUpdate();
		}
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }


  /**
   * True when at least one stop of the route control has usage report email status 1.
   */
  @Override
  public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
		ResultSet rs = null;

    try
    {
      String sqlStatement =
        "SELECT count(*)" +
        "\n" +
        "  FROM stop s" +
        "\n" +
        " WHERE s.routecontrol_id = ?" +
        "\n" +
				"   AND s.emailstatuscntusagerpt = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
			stmt.setLong(2, 1L);

			rs = stmt.executeQuery();

			if (rs.next())
				return rs.getInt(1) > 0;
			else
				return false;
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Variant for a new customer that does not skip route controls already holding a stop.
   */
  @Override
  public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number) throws ServerArchipelException
  {
    createStopForCustomer(pl, customerID, serviceStartDate, number, false, true);
  }

	/**
	 * Creates new stops for an existing or new Customer on the route controls of its route stops,
	 * from the service start date on, when the customer is visited on the driving date.
	 *
   * @param pl Current Callback object
   * @param customerID Customer for which stop(s) must be created.
   * @param serviceStartDate first driving date to create stops for.
   * @param number number shown in the log messages.
	 * @param forExistingCustomer skip route controls that already have a stop for the route stop.
   * @param forNewCustomer selects the starting log message.
   * @throws ServerArchipelException
   */
  @Override
  public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number, boolean forExistingCustomer, final boolean forNewCustomer)
    throws ServerArchipelException
  {
    // Runs one scroll-insensitive query over the customer's valid route stops on route controls
    // from the service start date on. A stop is created for each row where the customer is visited
    // and the route control has packing status 1 and invoices generated 1. Progress and log output
    // happen only when a callback is given.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ScheduledProcessLogFile logProcessing = null; //name + dir + file
    long absLogProcessJobID = -1;
    // Without a callback, no progress listener, log file or process job is created, and every
    // logging call below is skipped.
    ProxyCallbackProgressListener proxyPL = (pl != null) ? new ProxyCallbackProgressListener(pl) : null;
    ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
    ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
    DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

    //collect the route stops of the customer on the route controls from the service start date on.
    String sqlStatement =
      "select rc.packingstatus, rc.invoicesgenerated," +
      "       rc.routecontrol_id," +
      "       rs.routestop_id," +
      "       rs.deliverypoint_id, " +
      "        rs.stopnumber," +
      "       case" +
      "         when rc.drivingdate >= rs.instructionsstartdate and" +
      "              rc.drivingdate <= rs.instructionsenddate then" +  //only add the instructions when the rc falls within their period
      "          rs.routelistinstructions" +
      "         else" +
      "          null" +
      "       end case," +
      "       rs.chargedeliveryfee," +
      "       rs.containerno," +
      "       r.routenumber," +
      "       rc.drivingdate" +
      "  from routestop rs, routecontrol rc, route r" +
      " where rc.route_id = rs.route_id" +
      "   and r.route_id = rc.route_id" +
      "   and (rs.dateactive <= rc.drivingdate and rc.drivingdate < rs.dateinactive)" +
      "   and rs.customer_id = ?" +
      "   and rc.drivingdate >= ?";

		// For existing customers, route controls that already have a stop for the route stop are
		// left out, so repeated runs do not duplicate stops.
		if (forExistingCustomer)
		{
			sqlStatement += " and not exists (select s2.stop_id from stop s2 where s2.routestop_id = rs.routestop_id and s2.routecontrol_id = rc.routecontrol_id)";
		}

    try
    {
			//scrollable, so the rows can be counted for the progress bar
      stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // Two placeholders: the customer id and the service start date.
      stmt.setLong(1, customerID);
      stmt.setDate(2, serviceStartDate);
      rs = stmt.executeQuery();
      int idx = 0;

      String msg = null;
      Stop stop = null;

      if (proxyPL != null)
      {
        // The cursor moves to the last row to count rows for the progress bar, then back before
        // the first row for the loop; a count of zero leaves the bar unchanged.
        rs.last();
        int unitsBar = rs.getRow();
        if (unitsBar > 0)
          proxyPL.setNoOfUnitsBar(rs.getRow());
        rs.beforeFirst();

        // A destination of 1, or below zero, creates no process job record. The log file is opened
        // either way, with job id -1 when there is no job.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

        if (settingLogDestination > -1 && settingLogDestination != 1)
        {
          //init logging:
          LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
          ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("Customer");

          AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
          if (absLogProcessJob != null)
          {
            absLogProcessJobID = absLogProcessJob.getID();
          }
        }

        String name  = "AddCustomerToExistingRoutes";

        // The file name stem is fixed and suffixed with the current time in sdf format.
        logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);

				if (forNewCustomer)
					msg = resCustomer.getString("msgAddCustomer") + " " + number;
				else
					msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;

        addToLog(proxyPL, logProcessing, msg, 1);
      }

      while(rs.next())
      {
        idx = 1;
        int packingStatus = rs.getInt(idx++);
        int invoicesgenerated = rs.getInt(idx++);
        long routeControlID = rs.getLong(idx++);
        long routeStopID = rs.getLong(idx++);
        long deliveryPointId = rs.getLong(idx++);
        // A NULL delivery point becomes -1, and only positive ids are set on the stop.
        if (rs.wasNull())
          deliveryPointId = -1;
        int stopNumber = rs.getInt(idx++);
        String routeListInstructions = rs.getString(idx++);
        int deliveryFee = rs.getInt(idx++);
        String containerNr = rs.getString(idx++);
        int routeNumber = rs.getInt(idx++);
        Date drivingDate = rs.getDate(idx++);

				boolean isCustomerVisited = false;

        // A visit check failing with the "no delivery scheme for date" message is logged per route
        // and driving date; a ServerArchipelException with any other message is dropped. Either
        // way the customer counts as not visited for this row.
        try
				{
					isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(drivingDate, customerID, true);
				}
				catch (ServerArchipelException exception)
				{
					String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");

					String exceptionMessage = exception.getMessage();

					if (noDeliverySchemeForCustomerMessage != null && noDeliverySchemeForCustomerMessage.equals(exceptionMessage))
					{
						//no delivery scheme for the driving date: log it for this route
						String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
						MessageFormat messageForm = new MessageFormat("");
						messageForm.applyPattern(pattern);

						String message = messageForm.format(new String[] { String.valueOf(routeNumber), String.valueOf(drivingDate) });

						if (proxyPL != null)
	            addToLog(proxyPL, logProcessing, message, 1);
					}
				}


        // Not visited means no stop and no log line, only a progress step.
        if (isCustomerVisited)
        {
          //create only stop when route is packaged and invoices are generated
          if( packingStatus == 1 && invoicesgenerated == 1 )
          {
            stop = new Stop();
            stop.setRouteControl(new RouteControl(routeControlID));
            stop.setRouteStop(new RouteStop(routeStopID));
            if( deliveryPointId > 0 )
              stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));
            stop.setCustomer(new Customer(customerID));
            stop.setStopNumber(stopNumber);
            stop.setTravelMinutes(0);
            stop.setVisitMinutes(0);
            stop.setRouteListInstructions(routeListInstructions);
            stop.setSystemUserID(getSysUserID());
            stop.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            stop.setMoveToStop(null); //nullify to ensure FK Key is not set.
            stop.setStatus(0);
            stop.setDeliveryFee(deliveryFee);
            stop.setReasonCode(null);
            stop.setContainerNumber(containerNr);
						stop.setSoilCountStartDate(null);
						stop.setInscanStartDate(null);

            // create inserts the stop with a new id. Travel and visit minutes are 0, and move
            // target, reason code and scan dates are cleared.
            create(stop);

            if (proxyPL != null)
            {
              msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " + resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " + resCustomer.getString("msgDate") + " " + drivingDate;
              addToLog(proxyPL, logProcessing, msg, 1);
            }
          }
          else  //if rc packaged != ok
          {
            // Route controls not yet packed or invoiced are reported as warnings, with priority 2.
            if (proxyPL != null)
            {
              msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " + resCustomer.getString("msgDate") + " " + drivingDate + " " + resCustomer.getString("msgRoutecontrolInProgress");
              addToLog(proxyPL, logProcessing, msg, 2);
            }
          }
        }

        // One progress step per row read, whether or not a stop was created.
        if (proxyPL != null)
          proxyPL.incrementBar();
      }

    }
    catch(IOException | ServerArchipelException | SQLException ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      // The progress listener is ended even after an error.
      try
      {
        DbUtils.close(rs, stmt);
        if (proxyPL != null)
          proxyPL.endProcess(getSession());
      }
      catch(Exception sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }

      // The log file and the process job end timestamp are closed after the listener.
      if (logProcessing != null)
        logProcessing.end();

      if (absLogProcessJobID > 0)
        Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
    }
  }

    /**
     * Mirrors a message to the progress listener, as a normal message for priority 1 and as a
     * warning otherwise, then writes it to the log file. ServerArchipelException from either is
     * only logged, while IOException propagates to the caller.
     */
    private void addToLog(
            ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority)
            throws IOException {
        try {
            if (proxyPL != null) {
                if (priority == 1) {
                    proxyPL.setMessage(message);
                } else {
                    proxyPL.setWarningMessage(message);
                }
            }
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Deletes the given stops in one statement with one placeholder per stop; an empty or null
     * list does nothing.
     */
    @Override
    public void removeStops(ArrayList stopList) throws ServerArchipelException {
        if (stopList == null || stopList.size() == 0) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            StringBuilder sqlStatement = new StringBuilder("delete from STOP where stop_id in (").append(getParams(stopList.size())).append(")");
            stmt = con.prepareStatement(sqlStatement.toString());
            for (int i = 0; i < stopList.size(); i++) {
                Stop stop = (Stop) stopList.get(i);
                stmt.setLong(i + 1, stop.getID());
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }
    
    /**
     * Sets one status on all given stops with the session user and the current time; stop ids
     * start at placeholder 4.
     */
    @Override
    public void updateStopsStatus(ArrayList stopList, int status) throws ServerArchipelException {
        if (stopList == null || stopList.size() == 0) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuilder sqlStatement = new StringBuilder("update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (").append(getParams(stopList.size())).append(")");
            stmt = con.prepareStatement(sqlStatement.toString());
            stmt.setInt(1, status);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++) {
                Stop stop = (Stop) stopList.get(i);
                stmt.setLong(i + 4, stop.getID());
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * First stop of the customer on a route control of the date that does not have status 1 or 2,
     * without a delivery point or with the given one; null when none.
     */
    @Override
    public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date drivingDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
                    "  from STOP, ROUTECONTROL\n" +
                    " where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
                    "   and ROUTECONTROL.DRIVINGDATE = ?\n" +
                    "   and STOP.CUSTOMER_LINK_ID = ? and\n" +
                      "    ( nvl(stop.deliverypoint_id ,0)=0 or\n"+
                     "      stop.deliverypoint_id  = ? )\n"+
                    " and STOP.STATUS <> 1\n" +
                    "  and STOP.STATUS <> 2";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.getRouteControl().setRoute(new Route(rs.getLong(4)));
                return stop;
            }
            return null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Variant with no delivery point filter.
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
        return getStopForCustomerForRoute(customerID, routeID, drivingDate, -1L);
            
    }
    
    /**
     * First stop by stop number of the customer on the route for the date, excluding statuses 1
     * and 2. A positive deliveryPointID adds the delivery point filter and its fourth placeholder.
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        try {
            
            String sqlStatement =
                "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services " +
                "            from STOP S, " +
                "            routeControl RC, " +
                "            Route R " +

                "           where S.Customer_Link_Id = ? " +
                "           and R.route_id=RC.route_ID " +
                "             and R.ROUTE_ID = ? " +
                "             and S.ROUTECONTROL_ID = RC.Routecontrol_ID " +
                "             and rc.drivingdate = ? " +
                "             and S.STATUS <> 1 " +
                "            and S.STATUS <> 2";
            
            // Only stops without a delivery point or for the requested one
            if (deliveryPointID > 0) {
                sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
            }
            
            sqlStatement += " order by S.STOPNUMBER asc";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeID);
            stmt.setDate(3, drivingDate);
            
            if (deliveryPointID > 0) {
                stmt.setLong(4, deliveryPointID);
            }
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                s = new Stop(rs.getLong(1));
                s.setRouteControl(new RouteControl(rs.getLong(2)));
                s.setStopNumber(rs.getInt(3));
                s.setServices(rs.getInt(4));
                
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return s;
    }

    /**
     * Stops of a route on a date whose customers have a consignment note level above 0 and are
     * active in, or default to, the session business unit. Statuses 1 and 2 are excluded, and the
     * result is ordered by stop number.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
                    "       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
                    "  from routecontrol rc, stop s\n" +
                    "  left outer join deliverypoint dp\n" +
                    "    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n" +
                    " where rc.route_id = ?\n" +
                    "   and rc.drivingdate = ?\n" +
                    "   and rc.routecontrol_id = s.routecontrol_id\n" +
                    "   and s.status <> ?\n" +
                    "   and s.status <> ?\n" +
                    "   and s.customer_link_id = c.customer_id\n" +
                    "   and c.consignmentnotelevel > ?\n" +
                    "   and (exists (select 1\n" +
                    "                  from customeractivities ca\n" +
                    "                 where ca.customer_id = c.customer_id\n" +
                    "                   and ca.processbusinessunit_id = ?) or\n" +
                    "        c.defaultbusinessunit_id = ?)\n" +
                    " order by s.stopnumber\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, routeID);
            stmt.setDate(index++, deldate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            // The third value is the level threshold 0, and the business unit id is bound twice.
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                // A delivery point is attached together with an empty RouteStop; stops without a
                // delivery point get no route stop.
                long deliveryPointID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }
                allStops.add(stop);
            }
            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Same as the route variant, for all routes numbered fromRoute to toRoute, both included.
     */
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int fromRoute, int toRoute, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                   "select s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
                    "       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
                    "  from routecontrol rc, stop s\n" +
                    "  left outer join deliverypoint dp\n" +
                    "    on s.deliverypoint_id = dp.deliverypoint_id , customer c, route r \n" +
                    " where rc.drivingdate = ?\n" +
                    "   and rc.routecontrol_id = s.routecontrol_id\n" +
                    "   and s.status <> ?\n" +
                    "   and s.status <> ?\n" +
                    "   and s.customer_link_id = c.customer_id\n" +
                    "   and c.consignmentnotelevel > ?\n" +
                    "   and (exists (select 1\n" +
                    "                  from customeractivities ca\n" +
                    "                 where ca.customer_id = c.customer_id\n" +
                    "                   and ca.processbusinessunit_id = ?) or\n" +
                    "        c.defaultbusinessunit_id = ?)\n" +
                    "   and r.route_id = rc.route_id " +
                    "  and r.routenumber between ? and ? order by s.stopnumber\n";
        
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, deldate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(index++, fromRoute);
            stmt.setInt(index++, toRoute);
            
            rs = stmt.executeQuery();
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }
                allStops.add(stop);
            }
            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets sorting status 2 and user and time on the stop whose STOP_ID equals the given id. The
     * soil count start date becomes today only when none is set, because NVL keeps an existing
     * date.
     */
    @Override
    public void processScanBagTag(long bagTagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement =
                    "update stop s\n" +
                    "   set s.sortingstatus      = ?,\n" +
                    "       s.soilcountstartdate =\n" +
                    "       (nvl(s.soilcountstartdate, ?)),\n" +
                    "       s.timestamp = ?,\n" +
                    "       s.systemuser_id = ?\n" +
                    " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 2);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            stmt.setLong(index++, bagTagID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Sets unloading status 3 on the stops referenced by the workstation's bag tags of the pick-up
     * date, with the session user and the current date as timestamp.
     */
    @Override
    public void quitScanBagTag(Date pickUpDate, long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement =
                    "UPDATE STOP S " +
                    "   SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ? " +
                    " WHERE S.STOP_ID IN (SELECT BT.STOP_ID " +
                    "                       FROM BAGTAG BT " +
                    "                      WHERE BT.WORKSTATION_ID = ? " +
                    "                        AND BT.PICKUPDATE = ?)";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Any exception while checking the module list counts as having no BAGTAGS module.
     */
    public boolean hasBagTag() {
        boolean hasBagTag = false;
        try {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        } catch (Exception e) {
            hasBagTag = false;
        }
        return hasBagTag;
    }

    /**
     * First stop of the customer from the date on that does not have status 1 or 2, and has no
     * route stop or a route stop without a delivery point or with the given one. Returns Stop(0)
     * when none and null after an error, so callers can tell the two apart.
     */
    @Override
    public Stop getNextAvailableStopForCustomerForDate(long customerID,
            Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate " +
                    "  from stop s, routecontrol rc " +
                    " where s.routecontrol_id = rc.routecontrol_id " +
                    "   and s.customer_link_id = ? " +
                    "   and s.status <> ? " +
                    "   and s.status <> ? " +
                    "   and rc.drivingdate >= ? " +
                    "   and (nvl(s.routestop_id, 0) = 0 or " +
                    "       (select nvl(rs.deliverypoint_id, 0) " +
                    "           from routestop rs " +
                    "          where rs.routestop_id = s.routestop_id) = 0 or " +
                    "       (select nvl(rs.deliverypoint_id, 0) " +
                    "           from routestop rs " +
                    "          where rs.routestop_id = s.routestop_id) = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                return new Stop(0L);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows moves backward: it repeatedly finds the status 2 stop whose MOVEDTOSTOP_ID is the
     * current id and continues from that stop. Example: if A moved to B and B to C, a call with C
     * visits B and then A and returns A. Without any move the given id is returned; -1 after an
     * error.
     */
    @Override
    public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    " select rc.originaldrivingdate, st.stop_id, 1 \n" +
                    "  from stop st, routecontrol rc \n" +
                    " where rc.routecontrol_id = st.routecontrol_id \n" +
                    "   and st.status = 2 \n" +
                    "   and st.movedtostop_id = ? \n";
            
            
            stmt = con.prepareStatement(sqlStatement);
            boolean movedStop = true;
            long actualizedStopID = stopID;
            
            // Follow the chain of moves back to the stop it started from
            while(movedStop) {
                // The statement is prepared once and rebound for each step.
                movedStop = false;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    actualizedStopID = rs.getLong(2);
                    movedStop = true;
                }
                DbUtils.close(rs);
                rs = null;
            }
           
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Follows moves forward through MOVEDTOSTOP_ID until a stop has none or 0. Example: if A moved
     * to B and B to C, a call with A returns C. A missing stop ends the walk at the id reached so
     * far; -1 after an error.
     */
    @Override
    public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    " select st.movedtostop_id \n" +
                    "   from stop st, routecontrol rc \n" +
                    "  where rc.routecontrol_id = st.routecontrol_id \n" +
                    "    and st.stop_id = ? ";
            
            
            stmt = con.prepareStatement(sqlStatement);
            boolean movedStop = true;
            long actualizedStopID = stopID;
            
            // Follow the chain of moves forward to the last stop
            while(movedStop) {
                movedStop = false;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (rs.getLong(1) > 0) {
                        actualizedStopID = rs.getLong(1);
                        movedStop = true;
                    }
                } else {
                    movedStop = false;
                }
                DbUtils.close(rs);
                rs = null;
            }
           
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Returns the stop number, driving date and route number separated by six spaces each, or null
	 * when the stop is not found.
	 */
	public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
		Connection con                = Transaction.getConnection();
		PreparedStatement stmt        = null;
		ResultSet rs                  = null;
		String result                 = null;

		try {


			String sqlStatement = " select st.stopnumber, rc.drivingdate, r.routenumber \n" +
			"   from route r, routecontrol rc, stop st \n" +
			"  where st.routecontrol_id = rc.routecontrol_id \n" +
			"    and r.route_id = rc.route_id \n" +
			"    and st.stop_id = ? \n ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();

			if ( rs.next()) {

				result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the ids, as Long, of stops with the given status for a customer number and delivery
	 * point code. With isMovedInOrOut the route control must drive exactly on startDate; otherwise
	 * after it. Returns null after an error.
	 */
	public ArrayList getStopsForMoveStopLogging(java.sql.Date startDate, long customerNumber, String deliveryPointCode, int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList result = new ArrayList();
		try
		{
			// The customer number is bound twice: once for the stop's customer and once for the
			// delivery point's customer.
			String sqlStatement = new StringBuilder(" select st.stop_id \n")
			.append("   from routecontrol rc, route r, stop st \n")
			.append("  where rc.route_id = r.route_id \n")
			.append("    and rc.routecontrol_id = st.routecontrol_id \n")
			.append("    and rc.drivingdate ").append(isMovedInOrOut ? " = " : ">").append(" ? \n")
			.append("    and st.routecontrol_id = rc.routecontrol_id \n")
			.append("    and st.status = ? \n")
			.append("    and st.customer_link_id = \n")
			.append("        (select c.customer_id from customer c where c.customernumber = ?) \n")
			.append("    and st.deliverypoint_id = \n")
			.append("        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, startDate);
			stmt.setInt(2, stopStatus);
			stmt.setLong(3, customerNumber);
			stmt.setString(4, deliveryPointCode);
			stmt.setLong(5, customerNumber);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				long stopid = rs.getLong(1);
				result.add(stopid);
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

  /**
   *
	 * @param deliveryDate Date
	 * @param customerID long
	 * @param delpID long
	 * @param active boolean
	 * @throws ServerArchipelException
	 * @return ArrayList
   */
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(java.sql.Date deliveryDate, long customerID, long delpID, boolean active)
					throws ServerArchipelException {
		// Returns the stop number (Integer) and route id (Long) of the first stop on the
		// customer's route stop for the delivery point on that date, or an empty list. With active
		// set, only route stops valid today count, whatever the delivery date.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		ArrayList result = new ArrayList();

		try {
			String sqlStatement = " select st.stopnumber, rc.route_id \n" +
					"   from stop st, routecontrol rc, routestop rs \n" +
					"  where st.routestop_id = rs.routestop_id \n" +
					"    and st.routecontrol_id = rc.routecontrol_id \n" +
					"    and rc.drivingdate = ? \n" +
					"    and rs.deliverypoint_id = ?\n" +
					"    and rs.customer_id = ? \n ";

			if (active) {
				sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, deliveryDate);
			stmt.setLong(2, delpID);
			stmt.setLong(3, customerID);

			if (active) {
				stmt.setDate(4, currentDate);
				stmt.setDate(5, currentDate);
			}

			rs = stmt.executeQuery();

			int stopnumber = -1;
			long routeid = -1;
			if ( rs.next()) {
				stopnumber = rs.getInt(1);
				result.add(stopnumber);
				routeid = rs.getLong(2);
				result.add(routeid);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * True when a status 2 stop exists for the route stop and stop number on a route control of
	 * that date; false also after an error.
	 */
	public boolean isStopMovedOutForDrivingDate(long routeStopID, int stopNumber, java.sql.Date drivingDate)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = " select 1 \n" +
					"  from stop st, routecontrol rc \n" +
					" where st.routestop_id = ? \n" +
					"   and st.stopnumber = ? \n" +
					"   and st.routecontrol_id = rc.routecontrol_id \n" +
					"   and rc.drivingdate = ? \n" +
					"   and st.status = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setInt(2, stopNumber);
			stmt.setDate(3, drivingDate);
			// moved out stops
			stmt.setInt(4, 2);

			rs = stmt.executeQuery();

			if ( !rs.next()) {
				return false;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

  /**
	 * @param routeControlID long
	 * @param customerID long
	 * @param deliveryPointID long
	 * @throws ServerArchipelException
	 * @return ArrayList
   */
  public ArrayList getMovedInStopsPerRouteControl(long routeControlID, long customerID, long deliveryPointID)
					throws ServerArchipelException {
    // Moved-in stops (status 3) of the customer on the route control, optionally only those
    // without a delivery point or with the given one. The route stop is built from column 4 as it
    // stands, so a NULL route stop id becomes RouteStop(0).
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select STOP_ID,STATUS,stopnumber, routestop_id  from STOP where STOP.status = ? and ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";

      if (deliveryPointID > 0) {
        sqlStatement = sqlStatement + "and (DELIVERYPOINT_ID = ? " + " or (nvl(DELIVERYPOINT_ID, 0) = 0))";
      }

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      // moved in stops
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index++, customerID);

      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }

      rs = stmt.executeQuery();

      while (rs.next()) {
        Stop stop = new Stop(rs.getLong(1));

				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				stop.setRouteStop(new RouteStop(rs.getLong(4)));

				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Same as getMovedInStopsPerRouteControl for statuses 3 and 0. The descending status order
	 * returns moved-in stops before normal ones.
	 */
	public ArrayList getNormalOrMovedInStopsPerRouteControl(long routeControlID, long customerID, long deliveryPointID)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try{
			String sqlStatement = "SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID  FROM STOP " +
			"WHERE (STATUS = ? OR STATUS = ?) " +
			"AND ROUTECONTROL_ID = ? AND CUSTOMER_LINK_ID = ? ";

			if (deliveryPointID > 0) {
				sqlStatement += "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))";
			}

			sqlStatement += " ORDER BY STATUS DESC ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			//moved in stops
			stmt.setInt(index++, 3);
			//normal stops
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);

			if (deliveryPointID > 0) {
				stmt.setLong(index++, deliveryPointID);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));

				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				stop.setRouteStop(new RouteStop(rs.getLong(4)));

				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  /**
	 * @param routeControlID long
	 * @throws ServerArchipelException
	 * @return boolean
   */
  public boolean existsMovedStopsForRouteControl(long routeControlID)
					throws ServerArchipelException {
    // True when the route control has at least one moved-in or moved-out stop.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // moved in and moved out stops
      String sqlStatement = "select STOP_ID from STOP where STATUS in (3,2) and ROUTECONTROL_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

	/**
	 * Status 4 stops on the route control whose customer is inactive on its driving date (inactive
	 * date reached, not yet active, or flagged N) and is active in the session business unit. The
	 * customer must also have a straight even return with status code 10, not linked to a stop,
	 * with a pick-up date up to the driving date. Returns null after an error.
	 */
	public ArrayList getInactiveStopsForInactiveCustomers(RouteControl routeControl, boolean sortAsc)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT STOP.STOP_ID," +
					"\n       STOP.DELIVERYPOINT_ID," +
					"\n       STOP.CUSTOMER_LINK_ID" +
					"\n  FROM STOP, CUSTOMER C" +
					"\n WHERE STOP.ROUTECONTROL_ID = ?" +
					"\n   AND ((C.DATEINACTIVE <= ?) OR" +
					"\n       (C.DATEACTIVE > ?) OR (C.ACTIVE = 'N'))" +
					"\n   AND STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID" +
					"\n   AND EXISTS" +
					"\n (SELECT CUSTOMERACTIVITIES.CUSTOMER_ID" +
					"\n          FROM CUSTOMERACTIVITIES" +
					"\n         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID" +
					"\n           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)" +
					"\n   AND STOP.STATUS = ?" +
					"\n   AND EXISTS" +
					"\n (SELECT 1" +
					"\n          FROM STRAIGHTEVENRETURN SR," +
					"\n               STATUS             ST," +
					"\n               DISTRIBUTIONPOINT  DP," +
					"\n               DEPARTMENT         DT" +
					"\n         WHERE SR.STATUS_ID = ST.STATUS_ID" +
					"\n           AND ST.CODE = ?" +
					"\n           AND SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" +
					"\n           AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID" +
					"\n           AND DT.CUSTOMER_ID = C.CUSTOMER_ID" +
					"\n           AND NVL(SR.STOP_ID, 0) = 0" +
					"\n           AND SR.PICKUPDATE <= ?)";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++,routeControl.getID());
			stmt.setDate(index++,routeControl.getDrivingDate());
			stmt.setDate(index++,routeControl.getDrivingDate());

			stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(index++,4);

			// status code of the return
			stmt.setString(index++,"10");
			stmt.setDate(index++,routeControl.getDrivingDate());

			rs = stmt.executeQuery();

			ArrayList al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;
				Stop stop = new Stop(rs.getLong(idx++));

				long id = rs.getLong(idx++);

				// The stop's delivery point is kept on a new RouteStop, not on the stop itself.
				if(!rs.wasNull()) {
					RouteStop routeStop = new RouteStop();
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
					stop.setRouteStop(routeStop);
				}

				stop.setCustomer(new Customer(rs.getLong(idx++)));
				al.add(stop);
			}

			return al;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes the customer's stops on route controls of each route that drive after the given
	 * date. The list holds RouteStop objects whose routes are used, and entries without a route
	 * are skipped.
	 */
	public void deleteStopsForCustomer(java.sql.Date date, long customerid, ArrayList routeIds)
					throws ServerArchipelException {

		if (routeIds == null || routeIds.size() == 0)
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Iterator it = routeIds.iterator();
		try {
			for (; it.hasNext(); ) {
				Route route = ( (RouteStop) it.next()).getRoute();
				if (route == null)
					continue;

				// One statement per route, closed at the end of each pass.
				String sqlStatement = "delete from STOP s \n" +
						"where s.routecontrol_id in (select rc.routecontrol_id\n" +
						"                         from routecontrol rc\n" +
						"                         where rc.route_id = ? \n" +
						"                         and rc.drivingdate > ?)\n" +
						"and s.customer_link_id = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, route.getID());
				stmt.setDate(2, date);
				stmt.setLong(3, customerid);

				stmt.executeUpdate();

				stmt.close();
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	/**
	 * This method are used to perform actions on other DAL Objects after the storing
	 * of the object has ended. Typically those actions are just for keeping consistency
	 * in database.
	 *
	 * @param obj Stop
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterStorePO(Stop obj)
					throws ServerArchipelException {

		// With scrutiny, the route control's scrutiny status is recomputed after each store.
		if (AppServer.getInstance().hasModule("SCRUTINY")) {
			Stop stop = obj;
			updateRouteControlScrutinyStatus(stop.getID());
		}

	}

	/**
	 * This method are used to perform actions on other DAL Objects after the creation
	 * of an object. Typically those actions are just for keeping consistency in
	 * database.
	 *
	 * @param obj Stop
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterCreatePO(Stop obj) throws ServerArchipelException {

		// The same recomputation runs after each create.
		if (AppServer.getInstance().hasModule("SCRUTINY")) {
			Stop stop = obj;
			updateRouteControlScrutinyStatus(stop.getID());
		}

	}

	/**
	 * Recomputes after removal, with no module check.
	 */
	protected void actionsAfterRemovePO(PersistentObject obj) throws ServerArchipelException{

		Stop stop = (Stop) obj;
		updateRouteControlScrutinyStatus(stop.getID());
	}

  /**
	 * This method update scrutiny status of the route control
	 * if all stops have final scrutiny status and scrutiny process ends
	 * if route control or stop have final status
	 * @param stopID long
	 * @throws ServerArchipelException
   */
	private void updateRouteControlScrutinyStatus(long stopID)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;

			try {
				// Looks for a stop on the same route control whose scrutiny status is neither 30
				// nor 10 and whose status is not 1 or 4. If none is found, the route control gets
				// scrutiny status 30; otherwise it gets 20. Example: stops with scrutiny 30, 10
				// and 0 give 20; stops with only 30 and 10 give 30.
				String sqlStatement = "select distinct s1.routecontrol_id from stop s1, stop s2 " +
						" where s1.routecontrol_id = s2.routecontrol_id " +
						" and s2.stop_id = ?" +
						" and s1.scrutinystatus != ? and s1.scrutinystatus != ?" +
						" and s1.status not in (?, ?) ";
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, stopID);
				stmt.setInt(idx++, 30);
				stmt.setInt(idx++, 10);
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 4);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
					stmt2 = con.prepareStatement(sqlStatement);
					stmt2.setInt(1, 30);
					stmt2.setLong(2, stopID);
					stmt2.execute();
				}
				else {
					// The route control id from the first row is, by the self-join, the stop's own
					// route control.
					long rcId = rs.getLong(1);
					sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
					stmt2 = con.prepareStatement(sqlStatement);
					stmt2.setInt(1, 20);
					stmt2.setLong(2, rcId);
					stmt2.execute();
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			finally {
				try {
					DbUtils.close(rs);
					if (stmt2 != null) {
						stmt2.close();
					}
					DbUtils.close(stmt);
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
	}

	/**
	 * Loads the stops of one route control for the check-in screen, with customer, visit and
	 * delivery addresses, reason code text, transaction counts and invoice header sums. The route
	 * control id comes from the routeControl condition, which is removed from conditions.
	 */
	@Override
	public ArrayList<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeControl_ID = -1;
		try {
			
			if (conditions != null) {
				// exists for route control condition?
				SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
				if (co != null) {
					routeControl_ID = ((Long)co.value).longValue();
					conditions.removeCondition(co);
				}
			}
			// The inner query groups per stop and counts route transactions; the outer query sums
			// the stop's invoice headers of document type 1. The outer grouping includes the
			// invoice currency, so a stop with invoices in two currencies yields two rows.
			String sqlStatement = "select stopsPerRC.stop_id,\n" +
                  "       stopsPerRC.stopnumber,\n" +
                  "       stopsPerRC.arrivaltime,\n" +
                  "       stopsPerRC.departuretime,\n" +
                  "       stopsPerRC.customer_id,\n" +
                  "       stopsPerRC.customernumber,\n" +
                  "       stopsPerRC.cName,\n" +
                  "       stopsPerRC.cPaymentmethod,\n" +
                  "       stopsPerRC.vId,\n" +
                  "       stopsPerRC.vStreet,\n" +
                  "       stopsPerRC.vStreet2,\n" +
                  "       stopsPerRC.vCity,\n" +
                  "       stopsPerRC.vZipcode,\n" +
                  "       stopsPerRC.vState,\n" +
                  "       stopsPerRC.reasoncode_id,\n" +
                  "       stopsPerRC.reasonDesc,\n" +
                  "       stopsPerRC.deliverypoint_id,\n" +
                  "       stopsPerRC.dpCode,\n" +
                  "       stopsPerRC.dpDescription,\n" +
                  "       stopsPerRC.dId,\n" +
                  "       stopsPerRC.dStreet,\n" +
                  "       stopsPerRC.dStreet2,\n" +
                  "       stopsPerRC.dCity,\n" +
                  "       stopsPerRC.dZipcode,\n" +
                  "       stopsPerRC.dState,\n" +
                  "       stopsPerRC.stoptype,\n" +
                  "       stopsPerRC.status,\n" +
                  "       stopsPerRC.chargedeliveryfee,\n" +
                  "       stopsPerRC.travelminutes,\n" +
                  "       stopsPerRC.visitminutes,\n" +
                  "       stopsPerRC.totalTransactions,\n" +
                  "       stopsPerRC.transactionsForApproval,\n" +
                  "       stopsPerRC.rejectedTransactions,\n" +
                  "       stopsPerRC.invoiceLineAdjTransactions,\n" +
                  "       stopsPerRC.ordersTransactions,\n" +
                  "       sum(ih.cashcollected) cashCollected,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.prebillamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) prebilledAmtCOD,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.prebillamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) prebilledAmtCharge,\n" +
                  "       sum(ih.totalplusadjustment) totalPlusAdj,\n" +
                  "       sum(ih.Totalminusadjustment) totalMinusAdj,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.paythisamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) totalAmtCOD,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.paythisamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) totalAmtCharge,\n" +
                  "       stopsPerRC.loss_ruin_amt,\n" +
                  "        stopsPerRC.systemuser_id,\n" +
                  "       stopsPerRC.timestamp, \n" +
                  "  (select min(C.INVOICEAMOUNTDECIMALS) from " +
                  "CURRENCY" +
                  "  C where  C."+  "CURRENCY_ID" + " = IH.CURRENCY_ID)" +
                  "    from (select s.stop_id,\n" +
                  "               s.stopnumber,\n" +
                  "               s.arrivaltime,\n" +
                  "               s.departuretime,\n" +
                  "               c.customer_id,\n" +
                  "               c.customernumber,\n" +
                  "               c.name cName,\n" +
                  "               c.paymentmethod cPaymentMethod,\n" +
                  "               visitAddress.Address_Id vId,\n" +
                  "               visitAddress.Street vStreet,\n" +
                  "               visitAddress.Street2 vStreet2,\n" +
                  "               visitAddress.City vCity,\n" +
                  "               visitAddress.Zipcode vZipCode,\n" +
                  "               visitAddress.State vState,\n" +
                  "               s.reasoncode_id,\n" +
                  "               rcode_d.description reasonDesc,\n" +
                  "               dp.deliverypoint_id,\n" +
                  "               dp.code dpCode,\n" +
                  "               dp.description dpDescription,\n" +
                  "               delAddress.Address_Id dId,\n" +
                  "               delAddress.Street dStreet,\n" +
                  "               delAddress.Street2 dStreet2,\n" +
                  "               delAddress.City dCity,\n" +
                  "               delAddress.Zipcode dZipcode,\n" +
                  "               delAddress.State dState,\n" +
                  "               s.stoptype,\n" +
                  "               s.status,\n" +
                  "               s.chargedeliveryfee,\n" +
                  "               s.travelminutes,\n" +
                  "               s.visitminutes,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id <> 0) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) totalTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rt.approvalstatus = ?) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) transactionsForApproval,\n" +
                  "               sum(case\n" +
                  "                     when (rt.approvalstatus = ?) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) rejectedTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id = 1) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) invoiceLineAdjTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id = 2) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) ordersTransactions,\n" +
                  "                (select sum(CASE\n" +
                  "                             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                  "                              nvl(il.amount, 0)\n" +
                  "                             ELSE\n" +
                  "                              nvl(il.adjustedamount, 0)\n" +
                  "                           END)\n" +
                  "                  from invoiceline il, invoiceheader ih\n" +
                  "                 where il.invoiceheader_id = ih.invoiceheader_id\n" +
                  "                   and il.extend = 'Y'\n" +
                  "                   and il.invoicelinetype_id in (7, 9, 10)\n" +
                  "                   and ih.stop_id = s.stop_id) loss_ruin_amt,\n" +
                  "                s.systemuser_id,\n" +
                  "               s.timestamp \n" +
                  "          from stop s\n" +
                  "          left outer join routetransaction rt\n" +
                  "            on rt.stop_id = s.stop_id\n" +
                  "          left outer join routetransactiontype rtt\n" +
                  "            on rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                  "          left outer join deliverypoint dp\n" +
                  "            on s.deliverypoint_id = dp.deliverypoint_id\n" +
                  "          left outer join address delAddress\n" +
                  "            on dp.deliveryaddress_id = delAddress.Address_Id\n" +
                  "          left outer join reasoncode_desc rcode_d\n" +
                  "            on s.reasoncode_id = rcode_d.reasoncode_id\n" +
                  "           and rcode_d.language_id = ?, customer c\n" +
                  "          left outer join address visitAddress\n" +
                  "            on c.visitaddress_id = visitAddress.Address_Id\n" +
                  "         where s.routecontrol_id = ?\n" +
                  "           and s.customer_link_id = c.customer_id\n" +
                  "         group by s.stop_id,\n" +
                  "                  s.stopnumber,\n" +
                  "                  s.arrivaltime,\n" +
                  "                  s.departuretime,\n" +
                  "                  c.customer_id,\n" +
                  "                  c.customernumber,\n" +
                  "                  c.name,\n" +
                  "                  c.paymentmethod,\n" +
                  "                  visitAddress.Address_Id,\n" +
                  "                  visitAddress.Street,\n" +
                  "                  visitAddress.Street2,\n" +
                  "                  visitAddress.City,\n" +
                  "                  visitAddress.Zipcode,\n" +
                  "                  visitAddress.State,\n" +
                  "                  s.reasoncode_id,\n" +
                  "                  rcode_d.description,\n" +
                  "                  dp.deliverypoint_id,\n" +
                  "                  dp.code,\n" +
                  "                  dp.description,\n" +
                  "                  delAddress.Address_Id,\n" +
                  "                  delAddress.Street,\n" +
                  "                  delAddress.Street2,\n" +
                  "                  delAddress.City,\n" +
                  "                  delAddress.Zipcode,\n" +
                  "                  delAddress.State,\n" +
                  "                  s.stoptype,\n" +
                  "                  s.status,\n" +
                  "                  s.chargedeliveryfee,\n" +
                  "                  s.travelminutes,\n" +
                  "                  s.visitminutes,\n" +
                  "                  s.systemuser_id,\n" +
                  "                  s.timestamp) stopsPerRC\n" +
                  "  left outer join invoiceheader ih\n" +
                  "    on ih.stop_id = stopsPerRC.stop_id\n" +
                  "   and ih.documenttype = 1\n" +
                  " group by stopsPerRC.stop_id,\n" +
                  "          stopsPerRC.stopnumber,\n" +
                  "          stopsPerRC.arrivaltime,\n" +
                  "          stopsPerRC.departuretime,\n" +
                  "          stopsPerRC.customer_id,\n" +
                  "          stopsPerRC.customernumber,\n" +
                  "          stopsPerRC.cName,\n" +
                  "          stopsPerRC.cPaymentmethod,\n" +
                  "          stopsPerRC.vId,\n" +
                  "          stopsPerRC.vStreet,\n" +
                  "          stopsPerRC.vStreet2,\n" +
                  "          stopsPerRC.vCity,\n" +
                  "          stopsPerRC.vZipcode,\n" +
                  "          stopsPerRC.vState,\n" +
                  "          stopsPerRC.reasoncode_id,\n" +
                  "          stopsPerRC.reasonDesc,\n" +
                  "          stopsPerRC.deliverypoint_id,\n" +
                  "          stopsPerRC.dpCode,\n" +
                  "          stopsPerRC.dpDescription,\n" +
                  "          stopsPerRC.dId,\n" +
                  "          stopsPerRC.dStreet,\n" +
                  "          stopsPerRC.dStreet2,\n" +
                  "          stopsPerRC.dCity,\n" +
                  "          stopsPerRC.dZipcode,\n" +
                  "          stopsPerRC.dState,\n" +
                  "          stopsPerRC.stoptype,\n" +
                  "          stopsPerRC.status,\n" +
                  "          stopsPerRC.chargedeliveryfee,\n" +
                  "          stopsPerRC.travelminutes,\n" +
                  "          stopsPerRC.visitminutes,\n" +
                  "          stopsPerRC.totalTransactions,\n" +
                  "          stopsPerRC.transactionsForApproval,\n" +
                  "          stopsPerRC.rejectedTransactions,\n" +
                  "          stopsPerRC.invoiceLineAdjTransactions,\n" +
                  "          stopsPerRC.ordersTransactions,\n" +
                  "          stopsPerRC.loss_ruin_amt,\n" +
                  "          stopsPerRC.systemuser_id,\n" +
                  "          stopsPerRC.timestamp, IH.CURRENCY_ID\n" +
                  " order by stopsPerRC.stopnumber";
           
			stmt = con.prepareStatement(sqlStatement);
			// Values in order: collection types 1 and 2 for the prebilled sums, 1 and 2 again for
			// the totals, approval statuses 0 and 2 for the pending and rejected counts, the
			// session language for the reason code text, and the route control.
			stmt.setInt(1,1);
			stmt.setInt(2,2);
			stmt.setInt(3,1);
			stmt.setInt(4,2);
			stmt.setInt(5,0);
			stmt.setInt(6,2);
			stmt.setLong(7,getSession().getCurrentLanguage().getID());
			stmt.setLong(8,routeControl_ID);
			rs = stmt.executeQuery();
			ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
			Stop stop = null;
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				stop = new Stop(rs.getLong(idx++));
				stop.setStopNumber(rs.getInt(idx++));
				stop.setArrivalTime(rs.getTime(idx++));
				stop.setDepartureTime(rs.getTime(idx++));
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPaymentMethod(rs.getInt(idx++));
				// Without a visit address its five columns are skipped. Without a delivery point
				// eight are skipped (code, description, address id and five address fields), and a
				// delivery point without an address skips five.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					customer.setVisitAddress(new Address(id));
					customer.getVisitAddress().setStreet(rs.getString(idx++));
					customer.getVisitAddress().setStreet2(rs.getString(idx++));
					customer.getVisitAddress().setCity(rs.getString(idx++));
					customer.getVisitAddress().setZipCode(rs.getString(idx++));
					customer.getVisitAddress().setState(rs.getString(idx++));
				}
				else {
					idx++; idx++; idx++; idx++; idx++;
				}
				stop.setCustomer(customer);
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(id));
					stop.getReasonCode().setDescription(rs.getString(idx++));
				}
				else {
					idx++;
				}
				long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					stop.getDeliveryPoint().setCode(rs.getString(idx++));
					stop.getDeliveryPoint().setDescription(rs.getString(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
					}
					else {
						idx++; idx++; idx++; idx++; idx++;
					}	
				}
				else {
					idx++; idx++; idx++; idx++; idx++; idx++; idx++; idx++;
				}
				stop.setStopType(rs.getInt(idx++));
				stop.setStatus(rs.getInt(idx++));
				stop.setDeliveryFee(rs.getInt(idx++));
				stop.setTravelMinutes(rs.getInt(idx++));
				stop.setVisitMinutes(rs.getInt(idx++));
				stop.setNoOfTotalTransactions(rs.getInt(idx++));
				stop.setNoOfTransactionsForApproval(rs.getInt(idx++));
				stop.setNoOfRejectedTransactions(rs.getInt(idx++));
				stop.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
				stop.setNoOfOrderTransactions(rs.getInt(idx++));
				stop.setCashCollected(rs.getDouble(idx++));
				stop.setPrebilledAmountCOD(rs.getDouble(idx++));
				stop.setPrebilledAmountCharge(rs.getDouble(idx++));
				stop.setTotalPlusAdjustments(rs.getDouble(idx++));
				stop.setTotalMinusAdjustments(rs.getDouble(idx++));
				stop.setTotalAmountCOD(rs.getDouble(idx++));
				stop.setTotalAmountCharge(rs.getDouble(idx++));
				stop.setLossAndRuinAmnt(rs.getDouble(idx++));
				stop.setSystemUserID(rs.getLong(idx++));
				stop.setTimestamp(rs.getTimestamp(idx++));
				//the DB doesn't contain an undelivered prebill amount, so set the total prebill amounts instead (only when a reason code is set!)
				stop.setTotalAmountUndeliveredCOD(stop.getReasonCode() != null ? stop.getPrebilledAmountCOD() : 0);
				stop.setTotalAmountUndeliveredCharge(stop.getReasonCode() != null ? stop.getPrebilledAmountCharge(): 0);
				
				// With the CONTRACTPO module, the customer's purchase order type, the route
				// control's invoice headers and the currency decimals are loaded; without it, the
				// decimals column is skipped.
				if (AppServer.getInstance().hasModule("CONTRACTPO")) {
					//CONTRACT--إضافة للرجوع إلى إجمالي أرقم أوامر الشراء (الـ التي تم إختيارها) للمستفيد لعرضها في شاشة ادخال التحصيل
					IPDContract pdContract = (IPDContract)getPersistenceDelegateByPO(Contract.class);
					int contractPOType=pdContract.getPurchaseOrderTypeForCustomer(customer.getID());
					stop.getCustomer().setContractPurchaseOrderType(contractPOType);
					
					stop.setInvoiceHeaders(getInvoiceHeadersForChangePO(routeControl_ID,customer.getID()  ));
					stop.getCustomer().setCurrency(new Currency());
					stop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				}else
					idx++;//for CURRENCY
				allStops.add(stop);
			}
			return allStops;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * First stop by stop id of the customer on the route control. Runtime exceptions are rethrown;
	 * others are handled and null is returned.
	 */
	@Override	
	public Stop getFirstStopForRouteControlAndCustomer(long customerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		    String sqlStatement = "select st.stop_id, st.stopnumber\n" +
		    					  "  from stop st, routecontrol rc\n" +
		    					  " where st.routecontrol_id = rc.routecontrol_id\n" +
		    					  "   and st.customer_link_id = ?\n" +
		    					  "   and rc.routecontrol_id = ?\n" +
		    					  " order by st.stop_id\n";
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    stmt.setLong(2,routeControlID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	Stop stop = new Stop(rs.getLong(1));
		    	stop.setStopNumber(rs.getInt(2));
		    	return stop;
		    }
		    return null;
		 }
		 catch (RuntimeException re) {
		 	throw re;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}
	@Override	
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException {
		// A non-positive id returns null without running a query.
		if (stopID <= 0)
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		    // The customer id set on the stop is the customer link id.
		    String sqlStatement = "select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
		    					  "where st.customer_link_id = cl.customer_link_id\n" +
		    					  "and st.customer_link_id = cl.customer_link_id\n" +
		    					  "and st.stop_id = ?";    
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1,stopID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	Stop st = new Stop(stopID);
		    	st.setStopNumber(rs.getInt(1));
		    	st.setCustomer(new Customer(rs.getLong(2)));
		    	st.getCustomer().setNumber(rs.getLong(3));
		    	st.getCustomer().setName(rs.getString(4));
		    	return st;
		    }
		    else
		    	return null;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}
	
	/**
	 * A stop counts as visited once it has an arrival time.
	 */
	@Override
	public boolean isStopVisited(long routeControlID, long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT S.STOP_ID\n" +
					               "FROM STOP S\n" +
					               "WHERE S.ROUTECONTROL_ID = ?\n" +
					               "AND S.STOP_ID = ?\n" + 
					               "AND S.ARRIVALTIME IS NOT NULL";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, stopID);	
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
			else 
				return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	@Override	
	public void updateStopsForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	  try {
			// Moves stops from one contact person to another, but only on route controls that
			// drive after today.
			sqlStatement = "update stop r\n" +
					       "   set r.contactperson_id = ?\n" + 
					       " where r.contactperson_id = ?\n" + 
					       "   and r.routecontrol_id in\n" + 
					       "       (select routecontrol_id\n" + 
					       "          from routecontrol r\n" + 
					       "         where r.drivingdate > trunc(sysdate))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Loads the first invoice header of the route control for the delivery customer fully through
	 * genericLoad; null when none.
	 */
	public InvoiceHeader getInvoiceHeaderForStopAndCustomer(long routeControlID,long customerID)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader	invoiceHeader	=	null;
		try {
		    String sqlStatement =
		    		 "SELECT IH.INVOICEHEADER_ID   "+ 
		    		 "FROM INVOICEHEADER IH  "+ 
		    		 "WHERE IH.ROUTECONTROL_ID = ?    "+
		    		 "AND IH.DELTOCUSTOMER_LINK_ID = ? ";
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1, routeControlID);
		    stmt.setLong(2, customerID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	invoiceHeader	=	new InvoiceHeader(rs.getLong(1));
		    	genericLoad(invoiceHeader);
		    }
		    return invoiceHeader;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}

	/**
	 * Method for getting invoice headers for a route control,
	 * based on the delivery to customer link.
	 * For each invoice header, the purchase order for the invoice is set
	 * as dummy purchase order
	 * 
	 * @param routeControlID as long
	 * @param customerID as long
	 * @return arraylist of invoice headers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO (long routeControlID, long customerID) 
	throws ServerArchipelException {
		// Each header gets its purchase order from the contract purchase order delegate, one query
		// per header.
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>(2);
	    try {
	        String sqlStatement =
		    		"SELECT IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PAYTHISAMOUNT, IH.PREBILLAMOUNT, IH.STATUS_ID" +
		            "   FROM INVOICEHEADER IH" +
		            "  WHERE IH.ROUTECONTROL_ID = ?" +
		    		"    AND IH.DELTOCUSTOMER_LINK_ID = ? " ;

	        stmt = con.prepareStatement(sqlStatement);
	       
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	        
	        rs = stmt.executeQuery();
	        				
	        InvoiceHeader invoiceHeader;
	        IPDContractPurchaseOrder pdContractPurchaseOrder = 
	        			( IPDContractPurchaseOrder ) 
	        			getPersistenceDelegateByPO( ContractPurchaseOrder.class);
	        			
	        while (rs.next()) {
	        	
	        	index = 1;
	            invoiceHeader = new InvoiceHeader(rs.getLong(index++));
	            invoiceHeader.setInvoiceNumber (rs.getLong(index++));
	            invoiceHeader.setInvoiceDate(rs.getDate(index++));
	            invoiceHeader.setPayThisAmount(rs.getDouble(index++));
	            invoiceHeader.setPreBilledAmount(rs.getDouble(index++));
	            invoiceHeader.setStatus(new Status (rs.getLong(index++)));
	            invoiceHeader.setDummyPurchaseOrder(
	            		pdContractPurchaseOrder.getPurchaseOrderForInvoice (invoiceHeader.getID())
	            		);
	            	            
	            invoiceHeaders.add(invoiceHeader);
	        }
	        return invoiceHeaders;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return null;
	}
	
	/**
	 * Method for getting the stop to which the CDN belongs 
	 *  1. by route control and delivery point
	 *  2. by route control and customer with no delivery point
	 * 
	 * @param rc as RouteControl
	 * @param cdn as ClientDeliveryNote
	 * @return stop as Stop
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getStopForCDN( RouteControl rc, ClientDeliveryNote cdn ) 
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
	    try {
	    	// The stop at the note's delivery point and the stops without a delivery point are
	    	// selected in one UNION, and the first row returned is used. No row raises an
	    	// exception that is passed to the handler, after which null is returned.
	    	String sqlStatement =
	    		"SELECT s.stop_id, s.stopnumber " +
	            "  FROM stop s " +
	            " WHERE s.routecontrol_id = ? " +
				"   AND S.CUSTOMER_LINK_ID = ? " +
				"   AND S.DELIVERYPOINT_ID = ?" +
				" UNION " +
				"SELECT s.stop_id, s.stopnumber " +
	            "  FROM stop s " +
	            " WHERE s.routecontrol_id = ? " +
				"   AND S.CUSTOMER_LINK_ID = ? " +
				"   AND S.DELIVERYPOINT_ID IS NULL ";
         
	        // prepare the statement and bind values
	        stmt = con.prepareStatement(sqlStatement);
	       
	        int idx = 1;
	        // rc and cdn delivery point
	        stmt.setLong(idx++, rc.getID());
	        stmt.setLong( idx++, cdn.getCustomer().getID());
	        stmt.setLong( idx++, cdn.getDeliveryPoint().getID());
	        
	        // rc and cdn customer with no delivery point
	        stmt.setLong(idx++, rc.getID());
	        stmt.setLong( idx++, cdn.getCustomer().getID());

	        // execute
	        rs = stmt.executeQuery();
	        				
	        if (!rs.next()) {
	        	throw new Exception ("Could not find stop for cdn");
	        }
	        Stop stop = new Stop(rs.getLong(1));
	        stop.setStopNumber(rs.getInt(2));
	        
	        return stop;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return null;
	}

	/**
	 * Collects stops for the container usage report email of a plant. The contact person comes
	 * from the delivery point, or else from the customer's report contact person.
	 */
	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
	    try {
	    	String sqlStatement = 
	    			"select s.stop_id, " +
	    			"       s.stopnumber, " +
	    			"       s.emailstatuscntusagerpt, " +
	    			"       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id), " +
	    			"       rc.routecontrol_id, " +
					"\t\t\t\tc.customer_id, " +
	    			"       c.customernumber, " +
	    			"       c.name " +
	    			"  from stop s " +
	    			"  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id " +
	    			"  , routecontrol rc, route r, customer c " +
	    			" where s.routecontrol_id = rc.routecontrol_id " +
	    			"   and rc.route_id = r.route_id " + 
	    			"   and s.customer_link_id = c.customer_id " + 
	    			"   and s.emailstatuscntusagerpt in (?, ?) " +
	    			"   and rc.pocketpcstatus = ? " + 
	    			"   and rc.emailstatuscntusagerpt in (?, ?) "+
	    			"   and s.status not in (?, ?) " +
	    			"   and rc.plant_id = ? " +
	    			" order by rc.drivingdate, r.routenumber, s.stopnumber";
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	// Values in order: stop email status 1 or 2, route control POCKETPCSTATUS 2, route
	    	// control email status 1 or 2, excluded stop statuses 1 and 2, and the plant.
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2); 
	    	stmt.setInt(idx++, 2);
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2);
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2);
	    	stmt.setLong(idx++, plantID);
	    	
	    	rs = stmt.executeQuery();

	    	while (rs.next()) {
	    		idx = 1;
	    		long id = rs.getLong(idx++) ;
	    		int stopNumber = rs.getInt(idx++);
	    		int emailStatusCNTUsageRpt = rs.getInt(idx++) ;
	    		long contactPersonId = rs.getLong(idx++);
	    		ContactPerson contactPerson = null;
	    		if(!rs.wasNull()){
	    			contactPerson =  new ContactPerson(contactPersonId);
	    			genericLoadInfo(contactPerson);
	    		}
	    		long routeControlID = rs.getLong(idx++) ; 
	    		long customerID = rs.getLong(idx++) ;
	    		long customerNumber = rs.getLong(idx++);
	    		String customerName = rs.getString(idx++);
	    		
	    		// Without a contact person, number -999 and a null name and email are passed. The
	    		// flag is true when the stop's email status is 2.
	    		SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity( id , stopNumber , 
	    				customerNumber, customerName ,
	    				contactPerson == null ? -999 : contactPerson.getContactPersonNumber() , 
	    				contactPerson == null ? null : contactPerson.getName() , 
						contactPerson == null ? null : contactPerson.getEMail() , 
	    				emailStatusCNTUsageRpt == 2 , -1);
						 
	    		
	    		stopEmailEntity.setRouteControlID(routeControlID );
	    		stopEmailEntity.setCustomerID(customerID);
	    		stops.add(stopEmailEntity);
	    	}
	    	return stops;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return null;
	}

	/**
	 * Marks the stop's usage report email status as 2 and stores the PDF document reference, with
	 * user and time.
	 */
	@Override
	public void updateStopForPDFCntUsageReportGeneration(long stopId, String pdfDocCntRpt) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	sqlStatement = "update stop s " +
	    			"   set s.emailstatuscntusagerpt = ?, " +
	    			"       s.pdfdoccntrpt = ?, " +
	    			"       s.systemuser_id = ?, " +
	    			"       s.timestamp =? " +
	    					"  where s.stop_id = ?" ;
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	stmt.setInt(idx++, 2);
	    	stmt.setString(idx++,pdfDocCntRpt);
	    	stmt.setLong(idx++, getSysUserID());
	    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	    	stmt.setLong(idx++, stopId);
	    	stmt.executeUpdate();
	    	
	    } catch (SQLException e) {
	    	ExceptionHandlerServer.handle( e );
	    } finally {
	    	DbUtils.close(stmt);
	    }
	}

	/**
	 * Method used to check if a stop exists for the route stop within the route control.
	 * 
	 * @param routeStopID as long
	 * @param routeControlID as long
	 * @return true / false
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsManualStopForRouteStop(long routeStopID, long routeControlID)
			throws ServerArchipelException {
		// True when any stop links the route stop to the route control; false also after an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        try {
            String sqlStatement = 
            		"select 1\n" + 
            		" from stop s " +
            		" join routecontrol rc on s.routecontrol_id=rc.routecontrol_id "+
            		" and s.routestop_id = ? "+
            		" and s.routecontrol_id = ? ";

            stmt = con.prepareStatement( sqlStatement );

            stmt.setLong(1,routeStopID );
            stmt.setLong(2,routeControlID);
                        
            rs = stmt.executeQuery();
            
            if(rs.next()) //just check for one record
            	return true; 
            
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
	}


	/**
	 * True unless an active stop (status not 1, 2 or 4) of a type other than 2 exists, so a route
	 * control without any such stop also gives true. False after an error.
	 */
	@Override
	public boolean routeControlHasOnlyPickUpStops( long routeControlID)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
	    try {
	    	String sqlStatement =
	    		"SELECT ST.STOPTYPE " +
	            "  FROM STOP ST " +
	            " WHERE ST.ROUTECONTROL_ID = ? " +
				"   AND ST.STATUS NOT IN (?, ?, ?) ";
         
	        // prepare the statement and bind values
	        stmt = con.prepareStatement(sqlStatement);
	       
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        stmt.setInt(index++, 1);
	        stmt.setInt(index++, 2);
	        stmt.setInt(index++, 4);
	        
	        // execute and process the results
	        rs = stmt.executeQuery();
	        
	        while (rs.next()) {
	        	// stop type 2 is a pick-up stop
        		if (rs.getInt(1) != 2) {
        			return false;
        		}
	        }
			return true;
	        
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return false;	
	}
	
	/**
	 * Method to Batch Insert a list of objects
	 * 
	 *
	 * @param stops list of stops
	 * @throws ServerArchipelException
	 */
	public void batchInsertStops(ArrayList<Stop> stops)
	throws ServerArchipelException {

		// Inserts stops in JDBC batches with ids from the STOP sequence, then sets the new ids on
		// the objects. All stops are expected to belong to the route control of the first one.
		if(stops == null || stops.isEmpty()) return;
		
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    // Only the first stop's route control decides whether, and from which route control, the
	    // ids are read back.
	    long rc_id = (stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1);
	    int count = 0;
	    // The batch is sent every 100 added rows, and the remainder after the loop. Example: 250
	    // stops are sent as 100, 100 and 50.
	    int batchSize = 100;
	    String sql ="INSERT INTO stop(stop_id, routecontrol_id, routestop_id, customer_link_id, routelistinstructions, deliverypoint_id,\n                          contactperson_id, stopnumber, status, stoptype, travelminutes, visitminutes, systemuser_id, timestamp) \n" +
	    			"\t\t\t\t  VALUES(seq_STOP.nextval,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	    
	    try {
	        stmt = con.prepareStatement(sql);
	        for (Stop stop : stops) {
	            int idx = 1;
	            if (stop.getRouteControl() != null)
	                stmt.setLong(idx++, stop.getRouteControl().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);
	            }
	            if (stop.getRouteStop()!= null)
	                stmt.setLong(idx++, stop.getRouteStop().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getCustomer() != null)
	                stmt.setLong(idx++, stop.getCustomer().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getRouteListInstructions() != null) {
	                stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()),
	                                        stop.getRouteListInstructions().length());
	            } else {
	            	stmt.setNull(idx++, Types.CLOB);	            		                
	            }
	            if (stop.getDeliveryPoint() != null)
	                stmt.setLong(idx++, stop.getDeliveryPoint().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getContactPerson() != null)
	                stmt.setLong(idx++, stop.getContactPerson().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            stmt.setInt(idx++, stop.getStopNumber());
	            stmt.setInt(idx++, stop.getStatus());
	            stmt.setInt(idx++, stop.getStopType());
	            stmt.setInt(idx++, stop.getTravelMinutes());
	            stmt.setInt(idx++, stop.getVisitMinutes());
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	            		            
	            stmt.addBatch();
	            count++;
	            
	    	    if (count % batchSize == 0)
	    	        stmt.executeBatch();
	        }
	        stmt.executeBatch();
	        	        
	        //load the inserted ids back into objects
	        if(rc_id > 0) {
		        DbUtils.close (rs, stmt);
		        // Ids are assigned by position: the n-th stop in the list gets the n-th smallest
		        // stop id of the route control. Stops stay without an id when fewer rows come
		        // back.
		        sql = "SELECT s.stop_id FROM stop s WHERE s.routecontrol_id = ? ORDER BY s.stop_id ASC";
		        stmt = con.prepareStatement( sql );
		        stmt.setLong(1, rc_id);
		        rs = stmt.executeQuery();
		        
		        for (Stop stop : stops) {
		            if(rs.next()) stop.setID(rs.getLong(1));
		        }	        	
	        }

        	return;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	}


	/**
	 * Loads map data for the given stops: number, reason code, arrival time, customer with visit
	 * address, and delivery point with coordinates, address and opening hours. Rows come back in
	 * database order, not list order; null for a null or empty list.
	 */
	@Override
	public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stopList) throws ServerArchipelException {
		if(stopList == null || stopList.size() == 0) return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> al = null;
		try {
			String sqlStatement =
					" SELECT s.stop_id," +
					"        s.stopnumber," +
					"        s.reasoncode_id," +
					"        s.arrivaltime," +
					"        c.customer_id," +  
					"        c.customernumber," +
					"        c.name," +
					"        c.visitaddress_id," +
					"        dp.deliverypoint_id," +
					"        dp.description," +
					"        dp.gpslatitude," +
					"        dp.gpslongitude," +
					"        dp.deliveryaddress_id" +
					"   FROM stop s" +
					"   left outer join(deliverypoint dp" + 
					"   left outer join address a" +
					"     on dp.deliveryaddress_id = a.address_id) on s.deliverypoint_id = dp.deliverypoint_id" +
					"   join customer c" +
					"     on c.customer_id = s.customer_link_id" +
					"   join address cda" +
					"     on cda.address_id = c.visitaddress_id" +
					"   left outer join reasoncode RC" +
					"     on rc.reasoncode_id = s.reasoncode_id" +
					"   WHERE STOP_ID in (" +
					getParams(stopList.size())+")";

			stmt = con.prepareStatement( sqlStatement );
			
			for(int i = 0; i < stopList.size(); i++){
				stmt.setLong( i + 1 , stopList.get(i).getID());
			}

			rs = stmt.executeQuery();
			
			al = new ArrayList<Stop>(rs.getFetchSize());
			
			int index = 1;
			long id = -1;
			while(rs.next()) {
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setStopNumber(rs.getInt(index++));
				id =  rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setReasonCode(new ReasonCode(id));
				}
				stop.setArrivalTime(rs.getTime(index++));
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.getCustomer().setVisitAddress(new Address(id));
				}
				// The visit address and the delivery address are each loaded with an extra query
				// per stop, and the opening hours with one more.
				if(stop.getCustomer().getVisitAddress() != null){
					genericLoad(stop.getCustomer().getVisitAddress());
				}
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setDeliveryPoint(new DeliveryPoint(id));
					stop.getDeliveryPoint().setDescription(rs.getString(index++));
					stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
					stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
					id = rs.getLong(index++) ;
					if(!rs.wasNull()){
						stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
					}
					if(stop.getDeliveryPoint().getDeliveryAddress() != null){
						genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
					}
					stop.getDeliveryPoint().setOpeningHours(genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
				}else{
					// Without a delivery point, its four following columns are skipped.
					index = index + 4;
				}
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Checks if there is a stop with the given 'stop id' whose 'routeStop'
	 * belongs to the customer with the given 'customer id'
	 *   and 'route Stop date active' <= dateActive
	 *   and 'route Stop date inactive' >= dateInactive
	 *
	 * @param customerID as long
	 * @param stopID as long
	 * @param dateActive upper bound for routeStop.dateActive
	 * @param dateInactive lower bound for routeStop.dateInactive
	 * @throws ServerArchipelException
	 * @return true / false
	 */
	@Override
	public boolean existsStopForCustomer(long customerID, long stopID, Date dateActive, Date dateInactive)
	throws ServerArchipelException {
		
		Connection connection = Transaction.getConnection();
		PreparedStatement statement = null;
		String sqlStatement = null;
		ResultSet resultSet = null;
		
		try {
			// Bounds: the route stop must be active on or before dateActive and inactive on or
			// after dateInactive.
			sqlStatement = 	"select 1 "+
							"  from STOP S "+
							"  join ROUTESTOP RS "+
							"    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "+
							"  join CUSTOMER C "+
							"    on RS.CUSTOMER_ID = C.CUSTOMER_ID "+
							" where C.CUSTOMER_ID = ? "+
							"   and S.STOP_ID = ? "+
							"   and RS.DATEACTIVE <= ? "+
							"   and RS.DATEINACTIVE >= ?";

			statement = connection.prepareStatement(sqlStatement);
			int index = 1;
			statement.setLong(index++, customerID);
			statement.setLong(index++, stopID);
			statement.setDate(index++, dateActive);
			statement.setDate(index++, dateInactive);
			resultSet = statement.executeQuery();
			if(resultSet.next()) {
				return true;
			}
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(resultSet, statement);
		}
		
		return false;		
	}

	@Override
	public String getRouteStopCode(long routeStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		
		try {
			// The code comes from the database function GETROUTESTOPCODE; null when no row is
			// returned.
			sqlStatement = "select GETROUTESTOPCODE(?)"+
						   "  from DUAL";

			// prepare the statement and bind values
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			if(!rs.next()) return null;			
			return rs.getString(1);
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Customers of the route control's stops whose route stop has the given sort sequence; an
	 * empty list when none or after an error.
	 */
	@Override
	public List<Long> getCustomerBySortSequence(long routeControlID, String sortSequence)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> foundCustomers = new ArrayList<Long>();

		try {
			String sqlStatement = "select C.CUSTOMER_ID "+
								  "  from STOP S "+
								  "  join ROUTESTOP RS "+
								  "    on RS.ROUTESTOP_ID = S.ROUTESTOP_ID "+
								  "  join CUSTOMER C "+
								  "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "+
								  " where S.ROUTECONTROL_ID = ? "+
								  "   and RS.SORTSEQUENCE = ? ";

			// prepare the statement and bind values
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setString(2, sortSequence);

			// execute and process the resultset
			rs = stmt.executeQuery();

			while (rs.next()) {
				foundCustomers.add(rs.getLong(1));
			}

			return foundCustomers;
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return foundCustomers;
	}

	/**
	 * Loads the non-image fields of a stop's signature row, or null when the stop has none;
	 * createStopSignature uses it for the merge.
	 */
	public DeliverySignature getDeliverySignatureByStopID(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		DeliverySignature deliverySignature = null;
		
		try {
			String sqlStatement =
					"select DS.PERSONIDENTIFICATION,\r\n"
					+ "       DS.SYSTEMUSER_ID,\r\n"
					+ "       DS.TIMESTAMP,\r\n"
					+ "       DS.GPSTIME,\r\n"
					+ "       DS.GPSWIDTH,\r\n"
					+ "       DS.GPSLENGTH,\r\n"
					+ "       DS.BARCODE,\r\n"
					+ "       DS.SCANNEDYN,\r\n"
					+ "       DS.SCANTIMESTAMP\r\n"
					+ "  from DELIVERYSIGNATURE DS\r\n"
					+ " where DS.STOP_ID = ?\r\n";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				deliverySignature = new DeliverySignature();
				int index = 1;
				
				deliverySignature.setStop(new Stop(stopID));
				deliverySignature.setPersonIdentification(rs.getString(index++));
				deliverySignature.setSystemUserID(rs.getLong(index++));
				deliverySignature.setTimestamp(rs.getTimestamp(index++));
				deliverySignature.setGpsTime(rs.getString(index++));
				deliverySignature.setGpsWidth(rs.getString(index++));
				deliverySignature.setGpsLength(rs.getString(index++));
				deliverySignature.setBarcode(rs.getString(index++));
				// Y in any letter case counts as scanned.
				deliverySignature.setScannedYN("Y".equalsIgnoreCase(rs.getString(index++)));
				deliverySignature.setScanTimestamp(rs.getTimestamp(index++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle( ex );
		} finally {
			DbUtils.close (rs, stmt);
		}
		return deliverySignature;
	}
}
