package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for ROUTETRANSACTION rows. Scalar columns go through the prepared insert
 * and update statements, while the signature image is stored through blobHelper.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction>
		implements IPDRouteTransaction {

	private final BlobPDHelper blobHelper;
	
	// Function for creating or storing an entity into DB
	
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
	{
		// Returns 0 on an update. Only the create path gives id a new value, so callers of store
		// get no ID back.
		long id = 0;
		// Running parameter position. It starts at 1 and moves to 2 when the generated key is
		// bound first. The same binding code then serves both the insert, where
		// DEVICETRANSACTION_ID is the 2nd parameter, and the update, where it is the 1st.
		int index = 1 ;
		
		RouteTransaction routetransaction = (RouteTransaction)po;
		if(createOperation)			// it's create operation
		{
			try 
			{
				id = getTableNextID(Transaction.getConnection(),"ROUTETRANSACTION");
			} 
			catch (Exception ex) 
			{
				// Any failure while getting the next ID surfaces only as this localized
				// SQLException, and the original cause is not kept. The entity ID stays untouched
				// because setID has not run yet.
				throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			// The generated key is stored on the entity before execution. actionsAfterCreatePO
			// later reads rt.getID() to attach the signature blob to the same row.
			routetransaction.setID(id);
			stmt.setLong(1, routetransaction.getID()); // ROUTETRANSACTION_ID
			index ++;
		}
		stmt.setLong(index++, routetransaction.getDeviceTransaction_ID()); // DEVICETRANSACTION_ID
		// Optional references are written as NUMERIC NULL when absent and otherwise as the
		// referenced object's ID. Each branch binds at the same index, and the shared index++
		// after it moves to the next column.
		if(routetransaction.getRouteControl() == null) // ROUTECONTROL
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getRouteControl().getID());
		index ++;
		if(routetransaction.getStop() == null) // STOP
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getStop().getID());
		index ++;
		if(routetransaction.getRouteTransactionType() == null) // ROUTETRANSACTIONTYPE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getRouteTransactionType().getID());
		index ++;
		if(routetransaction.getWearer() == null) // WEARER
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getWearer().getID());
		index ++;
		if(routetransaction.getWearerInventory() == null) // WEARERINVENTORY
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getWearerInventory().getID());
		index ++;
		if(routetransaction.getInvoiceHeader() == null) // INVOICEHEADER
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getInvoiceHeader().getID());
		index ++;
		if(routetransaction.getInvoiceLine() == null) // INVOICELINE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getInvoiceLine().getID());

		index ++;
		if(routetransaction.getReasonCode() == null) // REASONCODE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getReasonCode().getID());

		index ++;
		// Columns 1 to 3 are bound as SQL dates and columns 4 and 5 as SQL times, even though all
		// five columns are named DATEVALUE.
		stmt.setDate(index ++,routetransaction.getDateValue1());
		stmt.setDate(index ++,routetransaction.getDateValue2());
		stmt.setDate(index ++,routetransaction.getDateValue3());
		stmt.setTime(index ++,routetransaction.getDateValue4());
		stmt.setTime(index ++,routetransaction.getDateValue5());
		stmt.setString(index ++,routetransaction.getStringValue1()); // STRINGVALUE1
		stmt.setString(index ++,routetransaction.getStringValue2()); // STRINGVALUE2
		stmt.setString(index ++,routetransaction.getStringValue3()); // STRINGVALUE3
		stmt.setString(index ++,routetransaction.getStringValue4()); // STRINGVALUE4
		stmt.setString(index ++,routetransaction.getStringValue5()); // STRINGVALUE5
		stmt.setString(index ++,routetransaction.getStringValue6()); // STRINGVALUE6
		stmt.setString(index ++,routetransaction.getStringValue7()); // STRINGVALUE7
		stmt.setString(index ++,routetransaction.getStringValue8()); // STRINGVALUE8
		stmt.setString(index ++,routetransaction.getStringValue9()); // STRINGVALUE9
		stmt.setString(index ++,routetransaction.getStringValue10()); // STRINGVALUE10

		stmt.setLong(index ++,routetransaction.getNumberValue1());
		stmt.setLong(index ++,routetransaction.getNumberValue2());
		stmt.setLong(index ++,routetransaction.getNumberValue3());
		stmt.setLong(index ++,routetransaction.getNumberValue4());
		stmt.setLong(index ++,routetransaction.getNumberValue5());
		stmt.setLong(index ++,routetransaction.getNumberValue6());
		stmt.setLong(index ++,routetransaction.getNumberValue7());
		stmt.setLong(index ++,routetransaction.getNumberValue8());
		stmt.setLong(index ++,routetransaction.getNumberValue9());
		stmt.setLong(index ++,routetransaction.getNumberValue10());
		
		stmt.setLong(index ++,routetransaction.getNumberValue11());
		stmt.setLong(index ++,routetransaction.getNumberValue12());
		stmt.setLong(index ++,routetransaction.getNumberValue13());
		stmt.setLong(index ++,routetransaction.getNumberValue14());
		stmt.setLong(index ++,routetransaction.getNumberValue15());
		stmt.setLong(index ++,routetransaction.getNumberValue16());
	
		stmt.setDouble(index ++,routetransaction.getDoubleValue1()); // DOUBLEVALUE1
		stmt.setDouble(index ++,routetransaction.getDoubleValue2()); // DOUBLEVALUE2
		stmt.setDouble(index ++,routetransaction.getDoubleValue3()); // DOUBLEVALUE3
		stmt.setDouble(index ++,routetransaction.getDoubleValue4()); // DOUBLEVALUE4
		stmt.setDouble(index ++,routetransaction.getDoubleValue5()); // DOUBLEVALUE5
		stmt.setDouble(index ++,routetransaction.getDoubleValue6()); // DOUBLEVALUE6
		stmt.setDouble(index ++,routetransaction.getDoubleValue7()); // DOUBLEVALUE7
		stmt.setDouble(index ++,routetransaction.getDoubleValue8()); // DOUBLEVALUE8
		stmt.setDouble(index ++,routetransaction.getDoubleValue9()); // DOUBLEVALUE9
		stmt.setDouble(index ++,routetransaction.getDoubleValue10()); // DOUBLEVALUE10
		stmt.setDouble(index ++,routetransaction.getDoubleValue11()); // DOUBLEVALUE11
		stmt.setDouble(index ++,routetransaction.getDoubleValue12()); // DOUBLEVALUE12
		stmt.setDouble(index ++,routetransaction.getDoubleValue13()); // DOUBLEVALUE13
		stmt.setDouble(index ++,routetransaction.getDoubleValue14()); // DOUBLEVALUE14
		stmt.setDouble(index ++,routetransaction.getDoubleValue15()); // DOUBLEVALUE15
		stmt.setDouble(index ++,routetransaction.getDoubleValue16()); // DOUBLEVALUE16		
		stmt.setDouble(index ++,routetransaction.getDoubleValue17()); // DOUBLEVALUE17
		stmt.setDouble(index ++,routetransaction.getDoubleValue18()); // DOUBLEVALUE18
		stmt.setDouble(index ++,routetransaction.getDoubleValue19()); // DOUBLEVALUE19
		stmt.setDouble(index ++,routetransaction.getDoubleValue20()); // DOUBLEVALUE20
		
		stmt.setInt(index ++, routetransaction.getApprovalStatus());
		stmt.setLong(index ++, routetransaction.getCreationSystemUserID());
		stmt.setLong(index ++, routetransaction.getApprovedBySystemUserID());
		stmt.setTimestamp(index ++, routetransaction.getImportedTimestamp()); // IMPORTEDTIMESTAMP
		stmt.setTimestamp(index ++, routetransaction.getPdaCreationTimestamp()); //PDACREATIONTIMESTAMP
		stmt.setTimestamp(index ++, routetransaction.getApprovalTimestamp()); // APPROVALTIMESTAMP
		if(routetransaction.getMobileDevice() == null) // MOBILEDEVICE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getMobileDevice().getID());
		index ++;
		if(routetransaction.getMasterRouteTransaction() == null) // MASTER ROUTE TRANSACTION
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index,routetransaction.getMasterRouteTransaction().getID());
		index ++;

		if(routetransaction.getPlpc() == null) // PLPC
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getPlpc().getID());
		index ++;

		if(routetransaction.getOldPlpc() == null) // OLDPLPC
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index,routetransaction.getOldPlpc().getID());
		index ++;
		stmt.setLong(index ++, routetransaction.getProcessedBySystemUserID()); // PROCESSEDBYUSER_ID
		stmt.setTimestamp(index ++, routetransaction.getProcessedTimestamp()); // PROCESSEDTIMESTAMP
		stmt.setInt(index ++, routetransaction.getProcessStatus()); // PROCESSEDSTATUS
		stmt.setString(index ++, routetransaction.getProcessErrorMessage());
		stmt.setLong(index ++, routetransaction.getWorkOrderNumber());
		if(routetransaction.getCustomerLink() == null) // CUSTOMER_LINK
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getCustomerLink().getID());
		index ++;
		// The audit columns SYSTEMUSER_ID and TIMESTAMP always take the calling user and the
		// current server time. Any values held on the entity are ignored for these two columns.
		stmt.setLong(index ++, sysUserID);	
		stmt.setTimestamp(index ++,new java.sql.Timestamp(System.currentTimeMillis()));
				
		// On an update the key comes last, to match the where clause placeholder that follows the
		// TIMESTAMP column. On a create the key was already bound at position 1.
		if( !createOperation )		// entity should be in DB , so we need to update it	
			stmt.setLong(index ++,po.getID()); // ID for where		

		// A missing row on update raises an exception instead of passing silently. For create, the
		// row count is not checked.
		int rows=stmt.executeUpdate(); // affected rows
		if( !createOperation && rows==0 )
			throw new java.sql.SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	// Actions need to do AFTER PO was created
	@Override
	protected void actionsAfterCreatePO(RouteTransaction obj) throws ServerArchipelException
	{
		RouteTransaction rt = obj;
		if (rt != null && rt.getSignatureImage() != null ){
			blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
		}

	}

	// Actions need to do AFTER PO was stored
	@Override
	protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException
	{
		RouteTransaction rt = obj;
		if (rt != null && rt.getSignatureImage() != null ){
			blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
		}
	}	

	@Override
	public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
		return createOrStore(stmt,po,sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
		createOrStore(stmt,po,sysUserID, false);
	}
	
	/**
	 * Lists every column, including SIGNATUREIMAGE. The trailing "where 0=0" lets callers append
	 * further conditions that each begin with "and".
	 */
	private static String getSQLSelectAll()
	{
		return  " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
			+ "WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ "       INVOICELINE_ID, REASONCODE_ID, "
			+ "DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
			+ "STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ "        STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
			+ "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, " 
			+ "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
			+ "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
			+ "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, " 
			+ "       MOBILEDEVICE_ID, MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
			+ "        SIGNATUREIMAGE, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from ROUTETRANSACTION RT where 0=0";	
	}
	
	/**
	 * Selects one row by ROUTETRANSACTION_ID. Unlike getSQLSelectAll, this query omits
	 * SIGNATUREIMAGE.
	 */
	private static String getSQLSelectOneRecord()
	{
		return  " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
			+ "WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ "        INVOICELINE_ID, REASONCODE_ID, "
			+ "DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
			+ "STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ "       STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
			+ "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, " 
			+ "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
			+ "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
			+ "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "
			+ "       MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
			+ "        PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from ROUTETRANSACTION " 
			+ " where ROUTETRANSACTION_ID = ? ";	
	}		

	/**
	 * Builds the insert with 79 placeholders, one per listed column. createOrStore binds them in
	 * this exact column order, starting with ROUTETRANSACTION_ID at position 1 and ending with
	 * TIMESTAMP at 79. Adding or moving a column means changing the list, the getParams count and
	 * the binding sequence together.
	 */
	private static String getSQLInsert()
	{
		return  " insert into ROUTETRANSACTION "			
			+ " (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ " INVOICELINE_ID, REASONCODE_ID,"
			+ " DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5,"
			+ " STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ " STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ " NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10,"
			+ " NUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16,"
			+ " DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10,"
			+ " DOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20,"
			+ " APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP,"
			+ " MOBILEDEVICE_ID, "
			+ " MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID,"
			+ " PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP"
			+ " )  values ( "  + getParams(79) + " )";
	}

	/**
	 * Sets 78 columns and takes the row ID as the 79th parameter in the where clause. This is why
	 * createOrStore binds po.getID() last on an update. SIGNATUREIMAGE is not part of this
	 * statement; the blob is written separately after the row is stored.
	 */
	private static String getSQLUpdate()
	{
		return  " update ROUTETRANSACTION "			
			+ " set  DEVICETRANSACTION_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTETRANSACTIONTYPE_ID = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, INVOICEHEADER_ID = ?, "
			+ "      INVOICELINE_ID = ?, REASONCODE_ID = ?,"
			+ " DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?,"
			+ "       STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?,"
			+ " STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?, "
			+ "     NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?, "
			+ "     NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?,"
			+ "       DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, "
			+ "      DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?,"
			+ "       APPROVALSTATUS = ?, CREATIONSYSTEMUSER_ID = ?, APPROVEDBYSYSTEMUSER_ID = ?, IMPORTEDTIMESTAMP = ?, PDACREATIONTIMESTAMP = ?, APPROVALTIMESTAMP = ?, "
			+ "      MOBILEDEVICE_ID = ?,"
			+ " MASTERROUTETRANSACTION_ID = ?, PLPC_ID = ?, OLDPLPC_ID = ?,"
			+ "       PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?, PROCESSEDSTATUS = ?, PROCESSERRORMESSAGE = ?, WORKORDERNUMBER = ?, CUSTOMER_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where ROUTETRANSACTION_ID = ? ";
	}
	
	private static String getSQLDelete()
	{
		return  " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? " ;
	}
	
}
