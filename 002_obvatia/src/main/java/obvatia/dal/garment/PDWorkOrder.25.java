package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	@Override
	public boolean isWorkOrderPrinted(long workorder_id) throws ServerArchipelException {
		boolean ret = false;		
		String sqlString = "SELECT WO.WORKORDERPRINTED FROM WORKORDER WO WHERE 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, workorder_id, 9);
		// True only when the column holds exactly "Y"; any other value, including null, gives
		// false.
		ret = "Y".equals((String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc));
		return ret;
	}
	
	public void deleteWOLReplacementForWO(long woID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only lines of the given work order are affected, and only when that work order is
			// flagged REPLACEMENT = 'Y'.
			String sqlStatement = 
				"DELETE FROM WORKORDERLINEREPLACEMENT WOLR WHERE WOLR.WORKORDERLINE_ID IN " +
				"      (SELECT WOL.WORKORDERLINE_ID " +
				"       FROM WORKORDER WO, WORKORDERLINE WOL " +
				"       WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID" +
				"				AND WO.REPLACEMENT = 'Y'" +
				"       AND WO.WORKORDER_ID = ?)";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			stmt.executeUpdate();
			stmt.close();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public long getProcessingStockroom(long workorder_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try {
			String sqlStatement =
			 "SELECT W.PROCESSINGSTOCKROOM_ID "+
			 " FROM  WORKORDER W "+			 
			 " WHERE WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);

			rs = stmt.executeQuery();

			// The result of next() is not checked, so a missing work order makes getLong fail and
			// is passed to the exception handler, leaving -1.
			rs.next();
			
			result = rs.getLong(1);
			// A null stockroom is reported as -1, the same value returned when the lookup fails.
			if (rs.wasNull()) {
				result = -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	private static final String INSERT_WORKORDERSPLIT = "insert into WORKORDERSPLIT( WORKORDERSPLIT_ID,PARENTWORKORDER_ID,  CHILDWORKORDER_ID, SYSTEMUSER_ID,TIMESTAMP ) values (" + getParams(5) +") ";

	public void insertUpdateWorkOrderSplit(PersistentObject po, boolean createOperation) throws ServerArchipelException {
		WorkOrderSplit wos = (WorkOrderSplit) po;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			
			// Parameter order differs by mode: insert binds the new ID first, update binds the
			// existing ID last in the WHERE clause.
			stmt = conn.prepareStatement((createOperation) ? INSERT_WORKORDERSPLIT : "update WORKORDERSPLIT set  PARENTWORKORDER_ID=?, CHILDWORKORDER_ID=?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSPLIT_ID = ? ");
			long id = 0;
			int i = 1;

			if (createOperation) {
				id = getTableNextID(Transaction.getConnection(), "WORKORDERSPLIT");
				stmt.setLong(i++, id);
				// The generated ID is written back to the object so the caller sees the new key.
				po.setID(id);
			} else {
				id = wos.getID();
			}
			long sysUserID = getSysUserID();

			stmt.setLong(i++, wos.getParentWorkOrder().getID()); 
			stmt.setLong(i++, wos.getChildWorkOrder().getID());
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			if (!createOperation) stmt.setLong(i++, id);
			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		
	}


	public void removeWorkOrderSplit(long wosID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?");
			stmt.setLong(1, wosID);
			int rows = stmt.executeUpdate();
			// Deleting nothing is reported as a no-data-found error instead of being silently
			// ignored.
			if (rows == 0) throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(long parentWO_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();
		
		try {
			// follow the split chain and collect the IDs of the child work orders
			String sqlStatement = 
			" SELECT WOSP.WORKORDERSPLIT_ID, WOSP.CHILDWORKORDER_ID CHILD1, W2.CHILDWORKORDER_ID CHILD2 " +
			" FROM  WORKORDERSPLIT WOSP " +
			" LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID " +
			" WHERE  WOSP.PARENTWORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentWO_ID);
			rs = stmt.executeQuery();
			StringBuffer woIDs = new StringBuffer("(");
			long woNoParentID = 0;
			
			while (rs.next()) {
				woNoParentID = 0;
				
				// Every row adds its first-level child, so each hop of the chain contributes its
				// child's ID to the IN list.
				woIDs.append(rs.getLong(2)+",");
				long woID2 = rs.getLong(3);
				// A null second-level child ends the chain; the last row's first-level child is
				// then the only work order with no further split, and the loop stops without
				// re-querying.
				if (rs.wasNull()) {
					woNoParentID = rs.getLong(2);
					break;
				} else {
					woNoParentID = woID2;
					woIDs.append(rs.getLong(3)+",");
				}
				// The same statement is re-run with the second-level child as parent, walking one
				// hop per pass; a row from the next hop adds that child again, so the IN list can
				// hold duplicates.
				rs.close();
				
				stmt.setLong(1, woID2);
				rs = stmt.executeQuery();
			}
			// Drops the trailing comma; when no split rows were found the buffer stays "(" and no
			// second query runs.
			if (woIDs.length() > 1) {
				woIDs = woIDs.delete(woIDs.length()-1, woIDs.length()).append(")");
			}
			rs.close();
			stmt.close();
			
			// get all data
			if (woIDs.length() > 1) {
				sqlStatement = 
					  " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE, "+
					  " A.REMARK, A.SYSTEMUSER_ID, A.TIMESTAMP, "+
					  PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")+" AS STATUSDESC "+
					  " FROM WORKORDER A "+
					  " WHERE A.WORKORDER_ID IN "+woIDs;
				
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSession().getCurrentLanguage().getID());
				rs = stmt.executeQuery();
								
				while (rs.next()) {
					int i = 1;
					
					// getLong(i) is read before i is incremented, so the constructor and
					// setDirectInvoice both see column 1, the work order ID.
					WorkOrder wo = new WorkOrder(rs.getLong(i));
					// Only the last work order in the chain (the one with no split of its own)
					// gets false; all others get true.
					wo.setDirectInvoice(rs.getLong(i++)!=woNoParentID);
					wo.setWorkOrderNumber(rs.getLong(i++));
					wo.setStatus(new Status(rs.getLong(i++)));
					wo.setNeededDate(rs.getDate(i++));
					wo.setExpectedCompleteDate(rs.getDate(i++));
					wo.setRemark(rs.getString(i++));
					wo.setSystemUserID(rs.getLong(i++));
					wo.setTimestamp(rs.getTimestamp(i++));
					wo.getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));

					al.add(wo);
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error the caller gets null rather than an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public WorkOrder splitWorkOrder(WorkOrder woParent, String remark, Date neededDate) throws ServerArchipelException {
		WorkOrder woChild = null;
		PreparedStatement stmtEmblem = null;
		PreparedStatement stmtWolr = null;

		Connection con = Transaction.getConnection();

		try {
			long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
			long statusCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

			// clone workorderlines of the parent workorder
			ArrayList wolParent = null;
			// A clone failure leaves wolParent null, so no lines are moved to the child and the
			// parent lines are left untouched.
			try {wolParent = ABSUtil.cloneList(woParent.getAllWorkOrderLines());} catch(CloneNotSupportedException cnse) {}
			woChild = (WorkOrder)woParent.makeCopy();
			// The child starts without lines; only the open part of each parent line is added back
			// below.
			woChild.setAllWorkOrderLines(null);
			woChild.setStatus(new Status(statusNew));
			// The child is created with -999 as its work order number.
			woChild.setWorkOrderNumber(-999);
			woChild.setRemark(remark);
			if (woChild.getBusinessUnit().getCode() == null) genericLoadInfo(woChild.getBusinessUnit());
			woChild.setNeededDate(neededDate);

			ArrayList wolChildL = new ArrayList();

			if (wolParent != null) {
				String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE SET WOLE.WORKORDERLINE_ID = ? WHERE WOLE.WORKORDERLINE_ID = ? ";
				String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR SET WOLR.WORKORDERLINE_ID = ? WHERE WOLR.WORKORDERLINE_ID = ? ";
				
				stmtEmblem = con.prepareStatement(updateWOLEmblem);
				stmtWolr = con.prepareStatement(updateWOLReservation);
				Iterator it = wolParent.iterator();
				WorkOrderLine wol;
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// Only lines with an open quantity move. Example: ordered 10, cancelled 2,
					// filled 3 gives a child line ordered 5 with cancelled and filled reset to 0.
					if (wol.getQuantityOrdered() > wol.getQuantityCancelled()+wol.getQuantityFilled()) {
						wol.setQuantityOrdered(wol.getQuantityOrdered()-wol.getQuantityCancelled()-wol.getQuantityFilled());
						wol.setQuantityCancelled(0);
						wol.setQuantityFilled(0);
						wolChildL.add(wol);
					}
				}
			}

			// The child must exist before its lines are created, since each line is attached to it
			// and needs its ID.
			woChild.setID(create(woChild));

			if (wolChildL.size() > 0) {
				Iterator it = wolChildL.iterator();
				WorkOrderLine wol;
				
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// The cloned line still carries the parent line's ID here; it is kept to
					// re-point emblems and reservations after genericCreate gives the line a new
					// ID.
					long oldId = wol.getID();
					wol.setWorkOrder(woChild);
					wol.setID(genericCreate(wol));
					long newID = wol.getID();
					
					// if WOL has emblems / reservations, assign them to the new (child) WOL
					stmtEmblem.setLong(1, newID);
					stmtEmblem.setLong(2, oldId);
					stmtEmblem.executeUpdate();
					 stmtWolr.setLong(1, newID);
					stmtWolr.setLong(2, oldId);
					stmtWolr.executeUpdate();
				}
			}
			
			if (wolParent != null) {
				// This iterates the parent's own lines, not the clones, so the changes below are
				// what store(woParent) writes.
				Iterator it = woParent.getAllWorkOrderLines().iterator();
				WorkOrderLine wol;
							
				// cancel the open quantity of the parent lines, mark the other lines with 'X'
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					if (wol.getQuantityOrdered() > wol.getQuantityCancelled()+wol.getQuantityFilled()) {
						// Cancelled becomes ordered minus filled, closing the open quantity.
						// Example: ordered 10, filled 3 gives cancelled 7, whatever was cancelled
						// before.
						wol.setQuantityCancelled(wol.getQuantityOrdered()-wol.getQuantityFilled());
						wol.setPurchaseOrderLine(null);
						wol.setDbFlag('U');
					} else {
						// Lines with nothing open are flagged 'X' instead of 'U'.
						wol.setDbFlag('X');
					}
				}
			}
			
			// The parent is stored as completed only after the child and its lines exist; the
			// split record linking both is written last, once both IDs are known.
			woParent.setStatus(new Status(statusCompleted));
			store(woParent);
			
			WorkOrderSplit wos = new WorkOrderSplit();
			wos.setParentWorkOrder(woParent);
			wos.setChildWorkOrder(woChild);
			insertUpdateWorkOrderSplit(wos, true);
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				if (stmtEmblem != null) stmtEmblem.close();
				if (stmtWolr != null) stmtWolr.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return woChild;
	}

	private String getSQLForReplacementWOLs() {
		return
			"    from workorder wo, workorderline wol, wearerinventory wi, wearerinventory oldwi" +
			"    where wo.workorder_id = ? " +
			"      and wol.workorder_id = wo.workorder_id " +
			"      and wi.weareremployment_id = wo.weareremployment_link_id " +
			"      and wi.product_id = wol.product_link_id " +
			"      and wi.sizedefinition_id = wol.sizedefinition_link_id " +
			"      and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}
	
	private String getSQLForReplacementWOLsOldWIOnly() {
		return
			"    from workorder wo, workorderline wol, wearerinventory oldwi" +
			"    where wo.workorder_id = ? " +
			"      and wol.workorder_id = wo.workorder_id " +
			"      and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}
	

}
