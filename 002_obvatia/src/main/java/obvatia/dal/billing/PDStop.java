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

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
	private IPDRouteStop pdRouteStop;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDCustomer pdCustomer;
	private IPDReportParam pdReportParam;
 
    private IPDPackingNote pdPackingNote;
    private IPDClientDeliveryNote pdClientDeliveryNote;
 
	
	private final BlobPDHelper blobHelper;

	private static final String STOREBLOB = "update DELIVERYSIGNATURE set SIGNATURE = ? where STOP_ID = ? ";	
	
	
	private final String STORESIGNATURE_ORACLE  = "update DELIVERYSIGNATURE set PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?,BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ?  where STOP_ID = ? ";
	
	private static final String LOADBLOB = "select SIGNATURE from DELIVERYSIGNATURE where STOP_ID = ? ";
	
	private final String CREATE_ORACLE = "insert into DELIVERYSIGNATURE(STOP_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP,  GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) values (?, ?, empty_blob(), ?, ?, ?, ?, ?, ?, ?, ?)"; 

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	public PDStop() {
	
		// The column lists in CREATE, STORE and LOAD must stay in the same order as the binding
		// code of the base class; STORE carries stop_id last for the where clause.
		CREATE = "insert into STOP (stop_id, routecontrol_id, routestop_id, customer_link_id, stopnumber, arrivaltime " + 
		"\t, departuretime, travelminutes, visitminutes, routelistinstructions, systemuser_id, timestamp " + 
		"\t, movedtostop_id, status, chargedeliveryfee, reasoncode_id, containerno, soilcountstartdate, inscanStartDate  , services, deliverypoint_id, contactperson_id, stoptype, scrutinystatus, emailstatuscntusagerpt, pdfdoccntrpt) " +
		"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		
		STORE =	"update STOP set routecontrol_id = ?, routestop_id = ?, customer_link_id = ?, stopnumber = ?,  " +
		"\tarrivaltime = ?, departuretime = ?, travelminutes = ?, visitminutes = ?, routelistinstructions = ?, systemuser_id = ?,  " +
		"\ttimestamp = ?, movedtostop_id = ?, status = ?, chargedeliveryfee = ?, reasoncode_id = ? , containerno = ?, soilcountstartdate = ?, inscanStartDate = ?, services = ?,  " +
		"deliverypoint_id = ?, contactperson_id = ?, stoptype = ?, scrutinystatus = ?, emailstatuscntusagerpt = ?, pdfdoccntrpt = ?  where stop_id = ?";

		
		LOAD = "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime " + 
		"\t, A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp " + 
		"\t, A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate  " + ", A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt  from STOP A where stop_id = ? ";
		
		REMOVE = "delete from STOP where stop_id = ?";

		// Locks the STOP row and reads its last user and timestamp for update checks.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP where stop_id = ? for update";
	
		// The blob helper reads and writes DELIVERYSIGNATURE.SIGNATURE keyed by STOP_ID,
		// separately from the STOP row statements.
		blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);	
	
	}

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
	
	
	@Override
	public void createStopSignature(DeliverySignature delivSig) throws ServerArchipelException {       
		Connection conn = null;
		PreparedStatement stmt = null;
		
		// One timestamp taken before the insert and used as the row's TIMESTAMP value.
		Timestamp currentDateNow = new Timestamp( System.currentTimeMillis() );
		
		try {
			
			conn = Transaction.getConnection();
			int idx = 1;
		
			
			try {
				
				//Created Signature
				stmt = conn.prepareStatement(CREATE_ORACLE);
				// Binding order must match CREATE_ORACLE: SIGNATURE is filled by empty_blob() in
				// the SQL, so the fourth column bound here is SYSTEMUSER_ID, not the signature.
				stmt.setLong(idx++, delivSig.getStop().getID());
				stmt.setString(idx++, delivSig.getPersonIdentification());
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++,currentDateNow);
			
				
				// Optional text fields are bound as VARCHAR nulls when absent.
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
				
				
				stmt.setString(idx++, delivSig.isScannedYN()?"Y":"N");
			
				
				// Bound as given, without the null branch used for the text fields above.
				stmt.setTimestamp(idx++,delivSig.getScanTimestamp());
			
				
				stmt.execute();
				
			}
			catch (SQLException sqle)
			{
				
				//Insert failed: update the existing DELIVERYSIGNATURE row, merging the new values with the stored ones
				
				DeliverySignature existingDeliverySignature = getDeliverySignatureByStopID(delivSig.getStop().getID());
				
				try
				{
					// The failed insert statement is closed before reuse of the variable; the
					// finally block only closes the last statement assigned.
					stmt.close();
					
					//Attempting to perform the update again
					stmt = conn.prepareStatement(STORESIGNATURE_ORACLE);
					
					// Parameter positions restart because the update binds a different column
					// order, with STOP_ID last.
					idx = 1;
				
					// Person identification is the reverse of the other fields: a non-empty new
					// value replaces the stored one, and null or an empty string falls back to the
					// stored value.
					if( !(delivSig.getPersonIdentification()==null || delivSig.getPersonIdentification().equals("")) )
						stmt.setString(idx++, delivSig.getPersonIdentification() );
					else
					{
						if( existingDeliverySignature.getPersonIdentification() != null )
							stmt.setString(idx++, existingDeliverySignature.getPersonIdentification() );	
						else
							stmt.setNull(idx++, Types.VARCHAR);
					}
				
					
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
	
					// Once stored as scanned, the flag stays "Y"; a later call can set it but
					// never clear it.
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
					
					stmt.setLong(idx++, delivSig.getStop().getID() );

					stmt.execute();
				
				}
				catch (SQLException sqle2)
				{
						throw sqle2;
				}
			
				// The retry update runs before this check, so any insert failure triggers the
				// update; only duplicate-key and primary-key errors are swallowed afterwards,
				// other insert errors are rethrown even when the update succeeded.
				if( sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX && sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED )
					throw sqle;
			}

			// The signature blob is written after the row exists in either path, since the insert
			// only creates an empty_blob() placeholder that STOREBLOB then fills.
			if (delivSig.getSignature() != null)
				blobHelper.storeBlob(delivSig.getStop().getID(), delivSig.getSignature().getInternalImageData()); 
			
		}
		catch(SQLException | ServerArchipelException ex)
		{
			// SQL and application errors from both the insert/update and the blob write are routed
			// to the central handler rather than propagated here directly.
			ExceptionHandlerServer.handle(ex);					
		}
		finally {
			DbUtils.close(stmt);
		}
	}



	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

		// Related straight/even return records are updated before the stop row is deleted.
		pdStraightEvenReturn.updateRecordsForDeletedStop(id);

	}

	@Override
	public ArrayList loadStopInfoForHHT(RouteControl rc, boolean loadInfoPDAEU) throws ServerArchipelException {

		// Delegates with the third flag fixed to false.
		return loadStopInfoForHHT(rc, loadInfoPDAEU, false);

	}
}
