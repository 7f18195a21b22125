package obvatia.dal.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@SuppressWarnings("serial")
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private String getSelectForLineNumberStatement() {
		
		// Resolves a plant department code from whichever link column is set, tested in order:
		// wearer employment, then distribution point, then customer. The first non-null link wins
		// even if later ones are also set. The department's plant department is preferred, and
		// coalesce falls back to the customer's. Result is an empty string when no link is set,
		// and null when the matched row has no plant department.
		return "  case \n"
			   + "  when a.weareremployment_link_id is not null then \n"
			   + "    coalesce( \n"
			   + "      (select pd.code  \n"
			   + "        from weareremployment we, distributionpoint dip, \n"
			   + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
			   + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id), \n"
			   + "      (select pd.code  \n"
			   + "        from weareremployment we, distributionpoint dip, department d, \n"
			   + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
			   + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id and \n"
			   + "              d.customer_id = c.customer_id) \n"
			   + "    ) \n"
			   
			   + "  when a.distributionpoint_link_id is not null then \n"
			   + "    coalesce( \n"
			   + "      (select pd.code  \n"
			   + "        from distributionpoint dip, \n"
			   + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id), \n"
			   + "      (select pd.code  \n"
			   + "        from distributionpoint dip, department d, \n"
			   + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id and \n"
			   + "              d.customer_id = c.customer_id) \n"
			   + "    ) \n"
		
			   + "  when a.customer_link_id is not null then \n"
			   + "      (select pd.code \n"
			   + "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.customer_link_id = c.customer_id) \n"
			   + "  else '' \n"
			   + "  end ";
	}
	/**
	 * It updates a workorder invoice bu
	 * @param invoiceBusinessUnitId
	 * @param workorderId
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WORKORDER \n"+
					"set INVOICEBUSINESSUNIT_ID = ?, " +
					"SYSTEMUSER_ID = ?, " +
					"TIMESTAMP = ? \n" +
					"where WORKORDER_ID = ? ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Parameter order must match the placeholders: business unit, user, timestamp, then
			// work order id.
			stmt.setLong(index++, invoiceBusinessUnitId);
			// The row is stamped with the session user and the current server time as an audit
			// trail, so a session with a user profile is required.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, workorderId);
			// The update count is not checked, so an unknown workorderId updates nothing and
			// raises no error.
			stmt.executeUpdate();
		} catch (Exception e) {
			// Exceptions go to the server handler instead of being thrown from here directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * It reads the plant reference from the processing stockroom of a given workorder.
	 * @param workOrderID is the workorder id.
	 * @return a plant.
	 * @throws ServerArchipelException
	 */
	@Override
	public Plant getPlantForWOProcessingStockroom(long workOrderID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		Plant plant = null;
		
		try {
			String sqlStatement = " SELECT BU.PLANT_ID " +
									"  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU " +
									" WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID " +
									"  AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
									"  AND WO.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			// At most one row is expected per work order. With no matching row, or no processing
			// stockroom, the method returns null.
			if (rs.next()) {
				plant = new Plant(rs.getLong(1));
				// The Plant is created holding only its id, and this call fills in the rest of its
				// data.
				this.genericLoadInfo(plant);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed, but the connection stays open because it
			// belongs to the transaction.
			DbUtils.close(rs, stmt);
		}
		return plant;
	}
	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderLinesTotalNetAmount(long woID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			// These totals methods have no catch, so SQLException propagates to the caller, unlike
			// the later methods that map NO_DATA_FOUND to 0.
			stmt = conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			// getDouble returns 0 when the function returns SQL NULL, so a null total is
			// indistinguishable from a real zero.
			result = stmt.getDouble(1);
		} finally {
			// Only the statement is closed. The connection is owned by Transaction and must stay
			// open for the rest of the unit of work.
			DbUtils.close(stmt);
		}
		return result;
	}

	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalNetAmount(long woID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalVAT(long woID, long plantID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// The plantID argument is ignored; the plant of the session's current business unit is
			// sent to the function instead, so the result depends on the caller's session.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	/**
	 * @param woID  sales order ID.
	 * @return current sales order total net amount
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalNetAmount(long woID, long plantID) throws ServerArchipelException, SQLException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID()); 
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	/**
	 * @param woID  sales order ID.
	 * @param plantID is not used; the plant of the session's current business unit is passed instead
	 * @return sales order total gross amount.
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalGrossAmount(long woID, long plantID) throws ServerArchipelException, SQLException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalGrossAmount(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * @param woID  sales order ID.
	 * @return theoretical weight of the sales order, or 0 when no data is found
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTheoreticalWeight(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// A NO_DATA_FOUND error from the database function is reported as a weight of 0. Any
			// other SQLException is swallowed, and the method returns 0 without reporting it.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are passed to the handler rather than thrown from the finally block,
			// so they cannot hide the exception already being thrown from the try.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTransportCosts(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// As in the other plant-based methods, the session plant replaces the plantID
			// argument.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// An empty result is reported as zero transport costs. Other SQL errors are swallowed
			// and also yield 0.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date deliverydate) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetDeliveryTermUnitPrice(?, ?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setDouble(idx++, weight);
			// A null delivery date is bound as SQL NULL; how the function treats it is up to the
			// database.
			stmt.setDate(idx++, deliverydate);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// NO_DATA_FOUND, for example when no delivery term matches the weight and date, gives
			// a unit price of 0.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesTotalAmount(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			// This method alone rolls back the whole current transaction on a non-SQL failure
			// before handing the exception on. Work done earlier in the same transaction is lost.
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesTotalDisc(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotDisc(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// The plantID argument is unused here too; the session's business unit plant is passed
			// instead.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}



	/** 
	 * It checks if a given uniqueitem is in a push order that is not yet accepted and
	 * returns that order, or null if no such order is found.
	 * 
	 * @param uiID
	 * @return the work order holding id, number and status, or null
	 */
	@Override
	public WorkOrder checkPushOrder(long uiID) throws ServerArchipelException {

		// The query joins stockroom on the processing stockroom, so a work order with no
		// processing stockroom is never returned. Only unique items not yet accepted on a stock
		// transfer line count.
		String sqlStatement =   "select wo.workorder_id, wo.workordernumber"
							+ "\n"+ ", wo.status_id "
							+ "  from stocktransferheader     sth,"
							+ "\n"+ "       workorder               wo,"
							+ "\n"+ "       stocktransferline       stl,"
							+ "\n"+ "       stocktransferuniqueitem stu,"
							+ "\n"+ "       uniqueitem              ui,"
							+ "\n"+ "       stockroom               s"
							+ "\n"+ " where sth.stockdeliveryworkorder_id = wo.workorder_id"
							+ "\n"+ "   and sth.stocktransferheader_id = stl.stocktransferheader_id"
							+ "\n"+ "   and stu.stocktransferline_id = stl.stocktransferline_id"
							+ "\n"+ "   and stu.uniqueitem_link_id = ui.uniqueitem_id"
							+ "\n"+ " \tand s.stockroom_id=wo.processingstockroom_id"
							+ "    and ui.uniqueitem_id = ?" 
							+ " \tand stu.accepted = 'N' ";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uiID);
			rs = stmt.executeQuery();
			// If the item sits on several pending transfers, only the first row returned is used,
			// and the order of rows is not fixed.
			if (!rs.next()) {
				return null;
			} else {
				WorkOrder wo = new WorkOrder(rs.getLong(1));
				wo.setWorkOrderNumber(rs.getLong(2));
				wo.setStatus(new Status(rs.getLong(3)));

				return wo;
			}
		} catch (Exception e) {
			// On failure the handler decides what happens; if it returns, the method falls through
			// and returns null, the same as when no order is found.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
}
