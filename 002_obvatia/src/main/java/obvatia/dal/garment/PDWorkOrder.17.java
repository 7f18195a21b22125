package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {


	/**
	 * Returns the not cancelled and not completed work orders of a wearer employment, ordered by
	 * work order number, holding only their ids. On error the handler runs and null is returned.
	 */
	public ArrayList getOutstandingWOPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;

		ArrayList al = new ArrayList();

		// Status codes 40 and 30 are looked up as the cancelled and completed ids in the session
		// locale and excluded below.
		long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
		long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

		try{
			String sqlStatement = "select WORKORDER_ID " +
								  "from WORKORDER " +
								  " where WEAREREMPLOYMENT_LINK_ID = ? " +
								  "AND STATUS_ID NOT IN (?, ?) " +
								  "order by WORKORDERNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, statusCancelledID);
			stmt.setLong(3, statusCompletedID);
			rs = stmt.executeQuery();
			while (rs.next()){
				WorkOrder workorder = new WorkOrder(rs.getLong(1));
				al.add(workorder);
			}
			return al;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Lists outstanding work orders with a line for prodID, filtering the customer by the column
	 * that customerSelection picks. sizeID is not used in the query. On error the handler runs and
	 * null is returned.
	 */
	public ArrayList getOutstandingWorkOrders(long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;

		ArrayList al = new ArrayList();

		long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
		long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

		// selects the customer column to filter on depending on the customer type
		String customerField = "customer_id";
		// Any value outside 0 to 4 keeps customer_id.
		switch(customerSelection){
			case 0: customerField = "customer_id";       break;
			case 1: customerField = "debtor_id";         break;
			case 2: customerField = "masteraccount_id";  break;
			case 3: customerField = "commoncustomer_id"; break;
			case 4: customerField = "othercustomer_id";  break;
			default: break;
		}

		try{
			String sqlStatement = new StringBuilder()
								  .append("  select distinct ")
								  .append("				 wo.workorder_id, ")
								  .append("				 wo.workordernumber,          ")
                                .append("w.wearernumber,")
								  .append("				 c.customernumber     ")
								  .append("from workorder wo, workorderline wol, customer c, weareremployment we, wearer w    ")
								  .append("where wo.customer_link_id = c.customer_id   ")
                                .append("   and wol.workorder_id = wo.workorder_id   ")
                                .append("   and we.weareremployment_id = wo.weareremployment_link_id   ")
                                .append("   and w.wearer_id = we.wearer_id   ")

                                .append("   and c.").append(customerField).append(" = ? ")
								  .append("     and c.active = ? ")

								  .append("     and wol.product_link_id = ? ")

								  .append("     and wo.status_id not in (?, ?) ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// Only active customers are matched.
			stmt.setString(idx++, "Y");

			stmt.setLong(idx++, prodID);

			stmt.setLong(idx++, statusCancelledID);
			stmt.setLong(idx++, statusCompletedID);
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				WorkOrder workorder = new WorkOrder(rs.getLong(idx++));
				workorder.setWorkOrderNumber(rs.getLong(idx++));
                // The third column selected is the wearer number, stored through setDeliverFrom.
                workorder.setDeliverFrom(rs.getLong(idx++));
				workorder.setCustomer(new Customer());
				workorder.getCustomer().setNumber(rs.getLong(idx++));
				al.add(workorder);
			}
			return al;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Resets the availability to 0 for the current business unit's work orders and for the lines
	 * of its orders that are not cancelled, completed or waiting for approval.
	 */
	public void updateAvailability() throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;
		try{
			long statusIDCancel             = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted          = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

			java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

			String sqlStatement = "UPDATE WORKORDER WO SET WO.AVAILABILITY = ?, WO.AVAILABILITYTIMESTAMP = ? " +
								  "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) " +
								  " AND WO.AVAILABILITY <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The order availability is reset to 0 and stamped, but only where it is not already
			// 0, so unchanged rows keep their old timestamp.
			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);
			rows = stmt.executeUpdate();
			stmt.close();

			// The line update filters on the order's BUSINESSUNIT_ID, while the order update above
			// filters on the processing stock room's managing business unit; the two sets of
			// orders can differ.
			sqlStatement = new StringBuilder()
						  .append("UPDATE WORKORDERLINE WOL SET WOL.AVAILABILITY = 0 WHERE ")
						  .append("	WOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  ")
						  .append("												WHERE WO.BUSINESSUNIT_ID = ? ")
						  .append("												AND WO.STATUS_ID NOT IN (")
						  .append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ")
						  .append(statusIDWaitingForApproval).append(")")
						  .append("											) ")
						  .append("AND WOL.AVAILABILITY <> 0 ")
						  .toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rows = stmt.executeUpdate();
			stmt.close();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}



	/**
	 * True when any line of the order has a substitute quantity above zero; false also follows
	 * when the handler returns after an error.
	 */
	public boolean hasSubstitutes(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * True when any line of the order has a filled quantity above zero; false also follows after a
	 * handled error.
	 */
	public boolean hasQtyFilled(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * True when any line of the order has a returned quantity above zero; false also follows after
	 * a handled error.
	 */
	public boolean hasQtyReturned(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Finds an open, unordered work order for this wearer employment with matching header settings
	 * that a replacement line can be added to. Returns null when none matches. A stockRoomID of -1
	 * drops the stock room filter; a workOrderReferenceNumberID of zero or less requires no
	 * reference number.
	 */
	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, boolean customerOwned, boolean customerRelated,
												int deliverFrom, long productID, long sizeID, long finishingMethodID,
												long reasonCodeID, long stockRoomID, boolean fixedStockRoom, boolean isExpressOrder,
												long priorityID, long workOrderReferenceNumberID, int activateReplacementFlag) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusID = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
		try{
			String sqlStatement = new StringBuilder()
								  .append("select a.workorder_id ")
								  .append("from workorder a ")
								  .append("where a.businessunit_id = ? ")
								  .append("and a.weareremployment_link_id = ? ")
								  .append("and a.status_id = ? ")
								  .append("and a.ordered = 'N' ")
								  .append("and a.customerowned = ? ")
								  .append("and a.billtocustomerrelated = ? ")
								  .append("and a.deliverfrom = ? ")
								  .append("and a.reasoncode_id = ? ")
								  .append("and a.orderpriority_id = ? ")
								  .append("and a.activateReplacementFlag = ? ")
								  .append((workOrderReferenceNumberID > 0) ? " and a.woreferencenumber_id = ? " : " and a.woreferencenumber_id is null ")
								  .append("and not exists ")
								  .append("(select * from workorderline b where b.workorder_id = a.workorder_id ")
								  .append("and b.product_link_id = ? and b.sizedefinition_link_id = ? and ")
								  .append("b.finishingmethod_id = ? and b.reasoncode_id <> ? ) ")
								  .append((stockRoomID != -1) ? " and a.processingstockroom_id = ? " : "")
								  .append(hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "")
								  .append("order by a.workorder_id desc ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);

			stmt.setLong(index++, statusID);

			stmt.setString(index++, customerOwned      ? "Y" : "N");
			stmt.setString(index++, customerRelated    ? "Y" : "N");
			stmt.setInt(index++, deliverFrom);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, priorityID);
			stmt.setInt(index++, activateReplacementFlag);

			// Placeholders must be bound in the order they appear in the SQL; the reference
			// number, stock room and central stock parameters exist only when their condition
			// added them.
			if (workOrderReferenceNumberID > 0){
				stmt.setLong(index++, workOrderReferenceNumberID);
			}
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			// The same reason code is bound again for the subquery, which skips orders that
			// already hold this product, size and finishing method under a different reason code.
			stmt.setLong(index++, reasonCodeID);
			if (stockRoomID != -1){
				stmt.setLong(index++, stockRoomID);
			}
			if (hasCentralStock()){
				stmt.setString(index++, fixedStockRoom    ? "Y" : "N");
				stmt.setString(index++, isExpressOrder    ? "Y" : "N");
			}
			rs = stmt.executeQuery();
			if (!rs.next()){
				return null;
			}
			// Rows are sorted by workorder_id descending, so the newest matching open order is
			// reused.
			WorkOrder workorder = new WorkOrder(rs.getLong(1));
			load(workorder);
			return workorder;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Links each work order to the invoice header. With the WMUWEBSALES module, orders with origin
	 * 6 and websalesnote 1 are also set to EXPORTED 'N'.
	 */
	public void setLinesToInvoiced(ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		try{
			// A null or empty list returns before any statement is prepared.
			if (workOrders == null || workOrders.size() == 0) return;
			boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");
			String sqlStatement = new StringBuilder()
								  .append("update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
								  .append(hasWmuSales
								  ? ", EXPORTED = (CASE WHEN origin = 6 AND websalesnote = 1 " +
									"             THEN 'N' ELSE exported END) "
								  : " ")
								  .append("where WORKORDER_ID = ? and Invoiceheader_Id is null ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = workOrders.iterator();
			WorkOrder workOrder;
			while(it.hasNext()){
				workOrder = (WorkOrder) it.next();
				stmt.setLong(1, invoiceHeader.getID());
				// The session user is used when no system user id above zero is set.
				stmt.setLong(2, getSysUserID() > 0 ? getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());
				stmt.executeUpdate();
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}



	/**
	 * Releases the items reserved for a cancelled replacement order by clearing their replacement
	 * line, drops their auto flag and raises the affected wearer inventories' maximum to their
	 * circulating count. A workorderlineID of zero or less covers every line of the order.
	 */
	public void disconnectCancelReplacementWorkOrder(long workorderID,long workorderlineID, int qtyCancelled) throws ServerArchipelException{
		Flag flag = null;
		try{
			// Plant -1 is passed when the session, its business unit or the plant is absent.
			flag = AppServer.getInstance().getAutoFlag(4,
														getSession() != null &&
														getSession().getCurrentBusinessUnit() != null &&
														getSession().getCurrentBusinessUnit().getPlant() != null
														? getSession().getCurrentBusinessUnit().getPlant().getID()
														: -1 );
		}catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// Without the auto flag there is nothing to match the items against, so the method does
		// nothing.
		if (flag == null) return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		Set<Long> wearerInventories = new HashSet<Long>();

		try{
			// Get workOrder and check if replacement or not.
			WorkOrder wo =  new WorkOrder(workorderID);
			this.loadInfo(wo);

			/** update UNIQUEITEMS **/
			String sqlStatement = new StringBuilder()
								  .append("select B.UNIQUEITEM_ID, ")
								  .append("				A.WEARERINVENTORY_ID ")
								  .append("	 from UNIQUEITEMNONPOOL A, ")
								  .append("				UNIQUEITEMFLAG B, ")
								  .append("				WORKORDER C, ")
								  .append("				WORKORDERLINE D ")
								  .append("	where C.WORKORDER_ID = ? ")
								  .append("		and C.WORKORDER_ID = D.WORKORDER_ID ")
								  .append(workorderlineID > 0 ? " and D.WORKORDERLINE_ID =  " + workorderlineID : "")
								  .append("		and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID ")
								  .append("		and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID ")
								  .append("		and B.FLAG_ID = ? ")
								  .append(wo.isReplacement() ? " and B.STARTDATE = ? " : " ")
								  .append("order by B.STARTDATE desc ")
								  .toString();

			String sqlStatement2 =  "update UNIQUEITEMNONPOOL " +
									"		set REPLACEMENTWORKORDERLINE_ID = null, " +
									"				SYSTEMUSER_ID = ?, " +
									"				TIMESTAMP = ? " +
									"	where UNIQUEITEM_ID = ? " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong(1,workorderID);
			stmt.setLong(2,flag.getID());
			// This bind fills the STARTDATE placeholder, which is only in the query for a
			// replacement; binding it otherwise would raise a parameter index error.
			if (wo.isReplacement()){
				stmt.setDate(3,ABSUtil.getABSMaxDate());
			}
			rs = stmt.executeQuery();
			// For a replacement order every flagged item on the order is released, whatever
			// quantity the caller passed.
			if (wo.isReplacement())qtyCancelled = 0;// a replacement cancels everything
			// The loop stops once counter reaches qtyCancelled; a qtyCancelled of zero means no
			// limit. A negative qtyCancelled matches neither branch, so no row is processed.
			while(rs.next() && ((qtyCancelled > 0 && counter < qtyCancelled) || qtyCancelled == 0 )){// note counter starts at zero!
				long uniqueItemID = rs.getLong(1);
                long wearerInventoryID = rs.getLong(2);
                wearerInventories.add(wearerInventoryID);
				stmt2.setLong(1,getSysUserID());
				stmt2.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3,uniqueItemID);
				stmt2.executeUpdate();
				// update the uniqueitem flag directly within the transaction
				UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
				uif.setDbFlag( 'D' );
				ArrayList flags = new ArrayList();
				flags.add(uif);
				// The flag change is written with the same connection, so it commits or rolls back
				// together with the release above.
				this.genericStoreAll(uniqueItemID,flags);
				counter++;
			}
			stmt.close();
			stmt2.close();


			/** update NONUNIQUEITEMS **/
			sqlStatement =  new StringBuilder()
							.append("select A.NONUNIQUEITEM_ID, ")
							.append("				A.WEARERINVENTORY_ID ")
							.append("	 from NONUNIQUEITEM A, ")
							.append("				WORKORDER C, ")
							.append("				WORKORDERLINE D ")
							.append("where C.WORKORDER_ID = ? ")
							.append("	 and C.WORKORDER_ID = D.WORKORDER_ID ")
							.append(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = " + workorderlineID: "")
							.append("	 and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID ")
							.append("	 and A.FLAG_ID = ? ")
							.append("order by A.FLAGSTARTDATE desc")
							.toString();
			sqlStatement2 = "update NONUNIQUEITEM " +
							"   set REPLACEMENTWORKORDERLINE_ID = null, " +
							"       FLAG_ID                     = null, " +
							"       FLAGSTARTDATE               = null, " +
							"       SYSTEMUSER_ID               = ?, " +
							"       TIMESTAMP                   = ? " +
							" where NONUNIQUEITEM_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong(1,workorderID);
			stmt.setLong(2,flag.getID());
			rs = stmt.executeQuery();
			// counter is not reset after the unique items, so qtyCancelled caps unique and
			// non-unique items together. With qtyCancelled 3 and two unique items released above,
			// only one non-unique item is released here.
			while(rs.next() && ((qtyCancelled > 0 && counter < qtyCancelled) || qtyCancelled == 0 )){// note counter starts at zero!
				long nonUniqueItemID = rs.getLong(1);
                long wearerInventoryID = rs.getLong(2);
                wearerInventories.add(wearerInventoryID);
				stmt2.setLong(1,getSysUserID());
				stmt2.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3,nonUniqueItemID);
				stmt2.executeUpdate();
				counter++;
			}
			stmt.close();
			stmt2.close();

            // raise maxinventory to circinventory where it is lower
            if (wearerInventories.size() > 0){
                StringBuffer inClause = new StringBuffer();
                boolean first = true;
                for (Long wearerInventoryID : wearerInventories){
                    if (!first) {
                        inClause.append(", ");
                    }else{
                        first = false;
                    }
                    inClause.append(wearerInventoryID);
                }
                if (inClause.length() > 0){
                    String sqlStatement3 = new StringBuilder()
                                            .append("update WEARERINVENTORY ")
                                            .append("		set MAXINVENTORY = CIRCINVENTORY, ")
                                            .append("				SYSTEMUSER_ID = ?, ")
                                            .append("				TIMESTAMP     = ? ")
                                            .append("	where WEARERINVENTORY_ID in ( ")
                                            .append(inClause)
                                            .append(" ) ")
                                            .append("	  and MAXINVENTORY < CIRCINVENTORY ")
                                            .toString();

                    stmt3 = con.prepareStatement(sqlStatement3);
                    stmt3.setLong(1,getSysUserID());
                    stmt3.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
                    stmt3.executeUpdate();
                    stmt3.close();
                }
            }


		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
			DbUtils.close(stmt2);
			DbUtils.close(stmt3);
		}
	}



	/**
	 * Delegates with true as the second argument.
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException{
		return existsWorkOrderLine(wi, true);
	}
}
