package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder{
	
	@Override
	public long createOrStore(PreparedStatement stmt,PersistentObject po, long sysUserID, boolean createOperation) throws Exception{

		long id = 0;
		boolean hasWearerWeb = false;
		try{
			// A failed module lookup is logged and treated as "module absent", so the save goes on
			// and the approval value below falls back to the stored flag.
			hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
		} catch (Exception ex){
			hasWearerWeb = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		WorkOrder workorder = (WorkOrder)po;
		// Parameter positions are assigned in sequence, so every branch below must bind exactly
		// one value. On insert the new ID takes position 1. On update the ID goes last, as the
		// WHERE key. Adding, removing or reordering a bind shifts every later position, and the
		// SQL must match.
		int index = 1;
		if (createOperation){
			// The ID is reserved from the WORKORDER table counter before the insert and set on the
			// object right away, so the caller can see it even if the insert later fails.
			id = getTableNextID(Transaction.getConnection(), "WORKORDER");
			stmt.setLong(index++, id);  
			po.setID(id);
		}
		stmt.setLong(index++, workorder.getWorkOrderNumber());
		if (workorder.getWearerEmployment() != null)
			stmt.setLong(index++, workorder.getWearerEmployment().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		if (workorder.getStatus() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getStatus().getID());
		if (workorder.getBusinessUnit() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getBusinessUnit().getID());
		if (workorder.getRoute() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRoute().getID());
		stmt.setDate(index++, workorder.getRequestDate());
		stmt.setDate(index++, workorder.getEntryDate());
		stmt.setDate(index++, workorder.getNeededDate());
		// A missing expected completion date is stored as the application's maximum date, not
		// NULL.
		if(workorder.getExpectedCompleteDate()!=null)
			stmt.setDate(index++, workorder.getExpectedCompleteDate());
		else
			stmt.setDate(index++, ABSUtil.getABSMaxDate());
		stmt.setDate(index++, workorder.getCompletionDate());
		stmt.setString(index++, workorder.getReferenceNumber());
		stmt.setString(index++, workorder.getRemark());
		stmt.setString(index++, workorder.isCustomerOwned() ? "Y" : "N");
		stmt.setString(index++, workorder.isBillToCustomerRelated() ? "Y" : "N");
		stmt.setLong(index++, workorder.getDeliverFrom());
		stmt.setString(index++, workorder.isAllowPhasedDelivery() ? "Y" : "N");
		stmt.setString(index++, workorder.isLabelsPrinted() ? "Y" : "N");
		stmt.setString(index++, workorder.isEmblemPickListPrinted() ? "Y" : "N");
		stmt.setString(index++, workorder.isPickListPrinted() ? "Y" : "N");
		if(workorder.getCustomer()!=null)
			stmt.setLong(index++, workorder.getCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setLong(index++,sysUserID);
		// Modification timestamp is the server's clock at bind time, on both insert and update.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, workorder.isOrdered() ? "Y" : "N");
		stmt.setInt(index++,workorder.getOrigin());
		stmt.setDate(index++, workorder.getPickDate());
		stmt.setLong(index++,workorder.getPickUserID());
		stmt.setInt(index++,workorder.getAvailability());
		if (workorder.getCreditWorkOrder() != null){
			stmt.setLong(index++, workorder.getCreditWorkOrder().getID());
		}else
			stmt.setNull(index++, java.sql.Types.NUMERIC);

		if(workorder.getInvoiceHeader()!=null)
			stmt.setLong(index++,workorder.getInvoiceHeader().getID());
		else
			stmt.setNull(index++,java.sql.Types.NUMERIC);
			
		stmt.setString(index++,workorder.isDirectInvoice() ? "Y" : "N");
		if (workorder.getInvoiceBusinessUnit() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getInvoiceBusinessUnit().getID());
		if (workorder.getDistributionPoint() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getDistributionPoint().getID());
		stmt.setString(index++, workorder.getAxaptaVKONr());
		stmt.setString(index++,workorder.isExported() ? "Y" : "N");
		stmt.setDate(index++, workorder.getExportDate());
		stmt.setDate(index++, workorder.getSLADeliveryDate());
		if (workorder.getReasonCode() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getReasonCode().getID());
		stmt.setInt(index++,workorder.getStartRentFrom());
		stmt.setDate(index++, workorder.getStartRentDate());
		if (workorder.getPlantDepartment() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getPlantDepartment().getID());
		// On insert the creating user is the current user; on update the stored creator is kept.
		if (createOperation)
			stmt.setLong(index++,sysUserID);
		else
			stmt.setLong(index++,workorder.getCreationUserID());
		stmt.setString(index++, workorder.getWebUserName());
		stmt.setString(index++, workorder.isReplacement() ? "Y" : "N");
		stmt.setString(index++, workorder.isWorkOrderPrinted() ? "Y" : "N");
		stmt.setInt(index++,workorder.getActivateReplacementFlag());
		stmt.setString(index++, workorder.isSalesPriceDefined() ? "Y" : "N");
		if (workorder.getInProcessAtWorkStation() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getInProcessAtWorkStation().getID());
		if (workorder.getInProcessStarted() == null)
			stmt.setNull(index++, java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getInProcessStarted());
		// These two parameters exist only on insert: a creation timestamp and a dialog ID, where 0
		// is written as NULL. An update binds neither, so update statements have two fewer
		// placeholders here.
		if (createOperation){
			stmt.setTimestamp(index++,  new java.sql.Timestamp(System.currentTimeMillis()));
			if (workorder.getDialogID() == 0)
				stmt.setNull(index++,java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++,workorder.getDialogID());
		}
		if (workorder.getProcessingStockRoom() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getProcessingStockRoom().getID());

		stmt.setString(index++, workorder.isWorkOrderPicked() ? "Y" : "N");
		stmt.setString(index++, workorder.isDriverSales() ? "Y" : "N");
		if (workorder.getTruck() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getTruck().getID());
		if (workorder.getDriverEmployee() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getDriverEmployee().getID());
		if (workorder.getRouteControl() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRouteControl().getID());
		if (workorder.getStop() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getStop().getID());
		if (workorder.getRouteStop() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRouteStop().getID());
		stmt.setDate(index++, workorder.getExpectedMountingDate());
		stmt.setDate(index++, workorder.getMountingDate());
		stmt.setDate(index++, workorder.getConfirmationDate());

		if (workorder.getMountingOrder() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getMountingOrder().getID());
		stmt.setString(index++, workorder.isMountingOrderSales() ? "Y" : "N");
		if (workorder.getStopNumber() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setInt(index++,workorder.getStopNumber());
		if (workorder.getReservationTimestamp() == null)
			stmt.setNull(index++,java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getReservationTimestamp());
		if (workorder.getSalesEmployee1() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getSalesEmployee1().getID());
		if (workorder.getSalesEmployee2() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getSalesEmployee2().getID());
		stmt.setDate(index++, workorder.getLastPrintedDate());
		stmt.setLong(index++,workorder.getLastPrintedSystemUserID());
		stmt.setString(index++, workorder.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(index++, workorder.isExpressOrder() ? "Y" : "N");
		if (workorder.getAvailabilityTimestamp() == null)
			stmt.setNull(index++, java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getAvailabilityTimestamp());
		stmt.setInt(index++,workorder.getWebSalesNote());
		if (workorder.getMovedWearerEmploymentLink() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getMovedWearerEmploymentLink().getID());
		if (workorder.getOrderPriority() != null)
			stmt.setLong(index++, workorder.getOrderPriority().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getWorkOrderReferenceNumber() != null)
			stmt.setLong(index++, workorder.getWorkOrderReferenceNumber().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, workorder.getSalesNoteReadyForInvoicing());
		stmt.setTimestamp(index++, workorder.getExternalPrintTimestamp());
		if (workorder.getInternalProcessingBU() != null)
			stmt.setLong(index++, workorder.getInternalProcessingBU().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, workorder.getSubType());
		if (workorder.getDebtor() != null)
			stmt.setLong(index++, workorder.getDebtor().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (workorder.getContactPerson() != null)
			stmt.setLong(index++, workorder.getContactPerson().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (workorder.getCommunicationMethod() != null)
			stmt.setLong(index++, workorder.getCommunicationMethod().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++,workorder.isOffer() ? "Y" : "N");
		stmt.setString(index++,workorder.isBlocked() ? "Y" : "N");
		stmt.setString(index++,workorder.isBlockedForInvoicing() ? "Y" : "N");
		stmt.setString(index++, workorder.isAllowPartialInvoicing() ? "Y" : "N");
		stmt.setString(index++, workorder.getExternalRemark());
		stmt.setDouble(index++, workorder.getDiscountPercentage());
		if (workorder.getRespLaundryEmployee() != null)
			stmt.setLong(index++, workorder.getRespLaundryEmployee().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getShipmentType() != null)
			stmt.setLong(index++, workorder.getShipmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getDeliveryTerms() != null)
			stmt.setLong(index++, workorder.getDeliveryTerms().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getApprovalUser() != null)
			stmt.setLong(index++, workorder.getApprovalUser().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, workorder.getApprovalTimestamp());
		stmt.setString(index++, workorder.getOpportunity());
		// Insert writes NULL for theoretical weight and transport costs and ignores the object's
		// values; only an update writes them. Both branches bind two parameters, so the positions
		// after them stay aligned.
		if (createOperation){
			stmt.setNull(index++ , Types.NUMERIC);
			stmt.setNull(index++ , Types.NUMERIC);
		} else {
			stmt.setDouble(index++, workorder.getTheoreticalWeight());
			stmt.setDouble(index++, workorder.getTransportCosts());
		}
		stmt.setInt(index++, workorder.getAddedToItemPickingPool());
		stmt.setLong(index++, workorder.getAddToPickingPoolUserID());
		stmt.setTimestamp(index++, workorder.getAddToPickingPoolTimeStamp());
		stmt.setLong(index++, workorder.getDelFromPickingPoolUserID());
		stmt.setTimestamp(index++, workorder.getDelFromPickingPoolTimestamp());
		// Three-state value: 2 if approved by the customer, else 1 if the WEARERWEB module is
		// present or the stored flag is already 1, else 0. Example: not approved with WEARERWEB
		// present gives 1.
		stmt.setInt(index++, workorder.isApprovedByCustomer() ? 2: (hasWearerWeb || workorder.getiApprovedByCustomer() == 1) ? 1 : 0);
		stmt.setInt(index++, workorder.getExecutedBy());
		stmt.setTimestamp(index++, workorder.getStockroomTransferTimeStamp());
		stmt.setDate(index++, workorder.getInternalShippingDate());
		stmt.setInt(index++, workorder.getShipTo());
		if (workorder.getShipToStockroom() != null)
			stmt.setLong(index++, workorder.getShipToStockroom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getDeliveryPointLink() != null)
			stmt.setLong(index++, workorder.getDeliveryPointLink().getID());
		else 
			stmt.setNull(index++, Types.NUMERIC);


		// Only on update: the row ID goes into the final placeholder, the WHERE key.
		if (!createOperation){
			stmt.setLong(index++,po.getID());
		}

		int rows = 0;
		try{
			rows = stmt.executeUpdate();
		}catch(SQLException sqle){
			// Retry only on insert when the number is the -999 placeholder and the unique index
			// rejected it; refresh the number, then take the next value of the business unit's
			// SEQ_WORKORDER_ sequence and rebind parameter 2. Parameter 2 holds the work order
			// number only because on create the ID comes first at 1. The retry runs once; a second
			// duplicate error propagates out of this method.
			if (createOperation && workorder.getWorkOrderNumber() == -999 && sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX){ // workorder number already taken
				// retry 1X with new workordernumber
				updateWorkOrderNumberForInsert(Transaction.getConnection(), workorder);
				stmt.setLong(2, getSequenceNextVal(Transaction.getConnection(), "SEQ_WORKORDER_"+workorder.getBusinessUnit().getCode()));		
				rows = stmt.executeUpdate();	
			}else
				ExceptionHandlerServer.handle(sqle);
			// Also runs after a successful retry, so a recovered duplicate still gets logged.
			ExceptionHandlerServer.handleWithLogOnly(sqle, "...retry update after error: " + sqle.getMessage());
		}


		// An update that touched no rows is reported as NO_DATA_FOUND instead of succeeding
		// silently.
		if (!createOperation && rows == 0)
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		// Returns the new ID on insert and 0 on update.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt,WorkOrder po, long sysUserID) throws Exception{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt,WorkOrder po, long sysUserID) throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * The caller supplies the statement; parameter 1 is the wearer employment link ID. The first
	 * result row becomes a DTONumber from columns 1 to 3. Returns null when nothing matches or
	 * when the exception handler returns without throwing. Only the result set is closed; the
	 * statement stays open for reuse.
	 */
	public DTONumber getDepartmentPrepared(PreparedStatement stmt, long wearerEmploymentLinkID) throws ServerArchipelException{
		ResultSet rs = null;
		try {
			stmt.setLong(1, wearerEmploymentLinkID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				DTONumber cust = new DTONumber(id,rs.getLong(2),rs.getString(3));
				return cust;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{DbUtils.close(rs);} catch(Exception e){ ExceptionHandlerServer.handle(e);};
		}
		return null;
	}

	/**
	 * Resolves the department and its customer for a wearer employment by joining through the
	 * distribution point. Only the first row is used; null is returned if there is no match. It
	 * uses the transaction's connection and closes only its own statement and result set.
	 */
	public Department getDepartment(long wearerEmploymentLinkID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W"
	        + " where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND "+
	          " D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND " +
	          " DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID AND  W.WEAREREMPLOYMENT_LINK_ID = ? " ;
			
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, wearerEmploymentLinkID);
        rs = stmt.executeQuery();
        if( rs.next() ){
	    		long id = rs.getLong(1);
        	Customer cust = new Customer(id);
        	cust.setNumber(rs.getLong(2));
        	cust.setName(rs.getString(3));
        	Department dep = new Department(rs.getLong(4));
        	dep.setNumber(rs.getLong(5));
        	dep.setDescription(rs.getString(6));
        	dep.setCustomer(cust);
        	return dep;
        }
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally{
		DbUtils.close(rs,stmt);
	}
	return null;
}

}
