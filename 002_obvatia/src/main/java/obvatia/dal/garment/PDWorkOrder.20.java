package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	/**
	 * Marks as picked every work order that has at least one line referenced from the given
	 * picklist, through either the regular or the AS picklist tables. Returns the number of
	 * updated rows, and 0 if the update fails.
	 */
	@Override
	public int confirmWorkOrderForPickListLine(long pPickListID, int pPickListOrigin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			long statusMOProgress = AppServer.getInstance().getStatusID("MO", "20", getSession().getLocale());
			long statusWOPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());
			// The WO "30" status is looked up here, but its result is discarded and not used in
			// the update.
			AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusWO = statusWOPicked;
			// Work orders with ORIGIN 10 move to the MO "20" status; every other origin moves to
			// the WO "15" picked status. Both status IDs are built into the SQL text rather than
			// bound as parameters.
			String sqlStatement = new StringBuilder("UPDATE WORKORDER").append("\n").
					append("   SET WORKORDER.WORKORDERPICKED = 'Y', ").
					append("       WORKORDER.SYSTEMUSER_ID   = ?, ").append("       WORKORDER.TIMESTAMP       = ?, ").
					append("       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, ").
					append(statusMOProgress).append(", ").append(statusWO).append(")").
					
					append(" WHERE WORKORDER.WORKORDER_ID IN ").append(" (").
					
					append("      (SELECT DISTINCT WO.WORKORDER_ID ").
					append("          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO  ").
					append("         WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID ").
					append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID").
					append("           AND PLL.PICKLIST_ID = ? ").
					append("           AND UPPER(PLO.BASELINETABLE) = UPPER(?) ").
					append("           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").
					append("           AND PLO.BASELINETYPE = WO.ORIGIN ").
					append("       ) ").append(" UNION ").
					
					append("       (SELECT DISTINCT WO.WORKORDER_ID ").
					append("          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO  ").
					append("         WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID ").
					append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID").
					append("           AND PLLAS.PICKLIST_ID = ? ").
					append("           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) ").
					append("           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").
					append("           AND PLOAS.BASELINETYPE = WO.ORIGIN ").
					append("         )     ").append(" ) ").
					
					toString();

			// Each picklist ID and table-name pair is bound twice, once for the PICKLISTLINE
			// branch of the UNION and once for the PICKLISTLINEAS branch, so the six parameters
			// must stay in this order.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
			stmt.setLong(idx++, pPickListID);
			stmt.setString(idx++, "WORKORDERLINE");
			stmt.setLong(idx++, pPickListID);
			stmt.setString(idx++, "WORKORDERLINE");
		
			noOfRecs = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}


	/**
	 * Loads the sales item lines of the given work order.
	 */
	@Override
	public ArrayList getLinesForSalesNoteConfirmMountingOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();		
		try {
			String sqlStatement = "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, "+ "\n" +
								  "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, "+ "\n" +
								  "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id "+ "\n" +
								  "FROM WORKORDERLINE L " + "\n" +
								  "WHERE L.WORKORDER_ID = ? " + "\n" +
								  "      AND L.SALESITEM = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setSalesItem("Y".equals(rs.getString(idx++)));
				wol.setSalesPrice(rs.getDouble(idx++));
				wol.setStartService("Y".equals(rs.getString(idx++)));
				wol.setToBeMounted("Y".equals(rs.getString(idx++)));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQuantityOrdered(rs.getInt(idx++));
				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing employee
				// from ID 0.
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setSalesEmployee1(new Employee(id));
				else
					wol.setSalesEmployee1(null);
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setSalesEmployee2(new Employee(id));
				else
					wol.setSalesEmployee2(null);
				// A NULL rental adjustment leaves the field untouched instead of setting it to
				// null.
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
				data.add(wol);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}


	/**
	 * Loads a work order header together with its distribution point, delivery point, department
	 * and customer in one inner join. A work order missing any of these joined rows is not found
	 * and yields null.
	 */
	@Override
	public WorkOrder loadInfoForConfirmMountingOrder(long workOrderID, boolean loadLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;		
		try {
			String sqlStatement = "select wo.workorder_id, wo.workordernumber, wo.customerowned, " + "\n" +
								  "       wo.businessunit_id, bu.code, wo.expectedmountingdate, wo.completiondate, " + "\n" +
								  "       wo.confirmationdate, wo.mountingdate, wo.processingstockroom_id, " + "\n" +
								  "       wo.route_id, wo.routecontrol_id, " + "\n" +
								  "       wo.distributionpoint_link_id, dip.distributionpointnumber, dip.description, " + "\n" +
								  "       dip.remarkonpackingnote, dip.remarkondeliverynote, dip.packremarkenddate, dip.deliverremarkenddate, " + "\n" +
								  "       dip.deliverypoint_id, dp.code, dp.description, " + "\n" +
								  "       dip.department_id, d.departmentnumber, d.description, d.occupancy, " + "\n" +
								  "       d.customer_id, c.customernumber, c.name, c.chargewashfirstissue, c.currency_id, wo.stop_id, wo.orderpriority_id,        c.directinvsalesnotes " + "\n" +
 									"from workorder wo, businessunit bu, distributionpoint dip, department d, customer c, deliverypoint dp " + "\n" +
									"where wo.workorder_id = ? " + "\n" +
									"      and wo.distributionpoint_link_id = dip.distributionpoint_id " + "\n" +
									"      and dip.department_id = d.department_id " + "\n" +
									"      and d.customer_id = c.customer_id " + "\n" +
									"      and dip.deliverypoint_id = dp.deliverypoint_id " + "\n" +
									"      and wo.businessunit_id = bu.businessunit_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			long id = -1;
			long routeCntrId = -1;
			// The columns are read strictly in SELECT order through idx. Adding or moving a column
			// in the query requires the same change here.
			if (rs.next()) {
				idx = 1;
				wo = new WorkOrder(rs.getLong(idx++));
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setCustomerOwned("Y".equals(rs.getString(idx++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				wo.getBusinessUnit().setCode(rs.getString(idx++));
				wo.setExpectedMountingDate(rs.getDate(idx++));
				wo.setCompletionDate(rs.getDate(idx++));
				wo.setConfirmationDate(rs.getDate(idx++));
				wo.setMountingDate(rs.getDate(idx++));
				wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wo.setRoute(new Route(id));
				else
					wo.setRoute(null);
				routeCntrId = rs.getLong(idx++);
				if (!rs.wasNull())
					wo.setRouteControl(new RouteControl(routeCntrId));
				else
					wo.setRouteControl(null);
				wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				wo.getDistributionPoint().setDescription(rs.getString(idx++));
				wo.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
				wo.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
				wo.getDistributionPoint().setPackRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliverRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wo.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));
				wo.setDepartment(new Department(rs.getLong(idx++)));
				wo.getDepartment().setNumber(rs.getLong(idx++));
				wo.getDepartment().setDescription(rs.getString(idx++));
				wo.getDepartment().setOccupancy(rs.getShort(idx++));
				wo.setCustomer(new Customer(rs.getLong(idx++)));
				wo.getCustomer().setNumber(rs.getLong(idx++));
				wo.getCustomer().setName(rs.getString(idx++));
				wo.getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
				wo.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				// Stop is only set when the column is non-null. Unlike route, it is otherwise left
				// at whatever the WorkOrder constructor set.
				long stopId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.setStop(new Stop(stopId));
				}
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setOrderPriority(null);
				} else {
					wo.setOrderPriority(new OrderPriority(opId));
				}
				wo.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
			}
			// Lines are only loaded when the header row was found. An unknown ID returns null, and
			// a work order with no lines gets an empty list.
			if ((wo != null) && loadLines) {
				wo.setAllWorkOrderLines(new ArrayList());
				// The header cursor and statement are closed before the variables are reused for
				// the line query. Without this they would leak, because the finally block only
				// closes the last pair.
				DbUtils.close(rs, stmt);
				// Lines are grouped by product, size, finishing method and sales flag, so each
				// returned line is a sum. It carries the smallest line ID of its group and the
				// summed mounted and first-delivery quantities.
				sqlStatement = "select MIN(wol.workorderline_id), SUM(wol.quantitymounted), " + "\n" +
							   "       wol.product_link_id, p.code, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, " + "\n" +
							   "       wol.sizedefinition_link_id, s.code, " + "\n" +
							   "       wol.finishingmethod_id, f.code, SUM(wol.quantityfirstdelivery), wol.salesitem " + "\n" +
							   "from workorderline wol, product p, sizedefinition s, finishingmethod f " + "\n" +
							   "where wol.workorder_id = ? " + "\n" +
							   "      and wol.product_link_id = p.product_id " + "\n" +
							   "      and wol.sizedefinition_link_id = s.sizedefinition_id " + "\n" +
							   "      and wol.finishingmethod_id = f.finishingmethod_id " + "\n" +
							   "group by p.code, wol.product_link_id, " +
							   "p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, " + "\n" +
							   "         wol.sizedefinition_link_id, s.code, " +
							   "wol.finishingmethod_id, f.code, wol.salesitem " + "\n" +
							   "order by p.code, wol.product_link_id, wol.sizedefinition_link_id, " + "wol.finishingmethod_id ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				WorkOrderLine wol = null;
				while (rs.next()) {
					idx = 1;
					wol = new WorkOrderLine(rs.getLong(idx++));
					wol.setQtyMounted(rs.getInt(idx++));
					wol.setProduct(new Product(rs.getLong(idx++)));
					wol.getProduct().setCode(rs.getString(idx++));
					wol.getProduct().setPackingSequence(rs.getInt(idx++));
					wol.getProduct().setPackingAmount(rs.getShort(idx++));
					wol.getProduct().setPack("Y".equals(rs.getString(idx++)));
					wol.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
					wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					wol.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
					wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					wol.getSizeDefinition().setCode(rs.getString(idx++));
					wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					wol.getFinishingMethod().setCode(rs.getString(idx++));
					wol.setQtyFirstDelivery(rs.getInt(idx++));
					wol.setSalesItem("Y".equals(rs.getString(idx++)));
					wo.getAllWorkOrderLines().add(wol);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wo;
	}

	@Override
	public ArrayList getLinesForUpdatingOnSiteInventory(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();		
		try {
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, " + "\n" +
								  "       WOL.QUANTITYMOUNTED " + "\n" +
								  "FROM WORKORDERLINE WOL " + "\n" +
								  "WHERE WOL.WORKORDER_ID = ? " + "\n" +
								  "      AND WOL.QUANTITYMOUNTED > 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				data.add(wol);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	@Override
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease) throws ServerArchipelException {
		updateIssueAtWorkstation(pWorkorder, pRelease, true);
	}

	@Override
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException {
		if (pWorkorder == null)
			return;
		updateIssueAtWorkstation(pWorkorder.getID(), pRelease, updateTimestamp);
	}
	
	@Override
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease) throws ServerArchipelException {
		updateIssueAtWorkstation(workorderID, pRelease, true);
	}

	/**
	 * Sets or clears the workstation lock on a work order. A negative ID is ignored. When
	 * updateTimestamp is false, TIMESTAMP and SYSTEMUSER_ID are left unchanged.
	 */
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException {
		if (workorderID < 0)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = new StringBuilder("update ").append("WORKORDER").append(" set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?  ").
					append((updateTimestamp)? ", TIMESTAMP = ?, SYSTEMUSER_ID = ? " : "").
					append(" WHERE WORKORDER_ID = ? ").toString();

			// on release only the lock held by this workstation is cleared
			if (pRelease)
				sqlStatement = new StringBuilder(sqlStatement).append(" and INPROCESSATWORKSTATION_ID = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order must follow the SQL: lock values, then the optional timestamp and
			// user, then the work order ID, then on release the workstation ID for the extra
			// condition.
			if (pRelease) {
				// Release writes NULL into both lock columns. Acquire writes this session's
				// workstation and the current time.
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
				stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
			} else {
				stmt.setLong(idx++, getSession().getWorkstation().getID());
				stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
			}
			if (updateTimestamp) {
				stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, workorderID);
			if (pRelease)
				stmt.setLong(idx++, getSession().getWorkstation().getID());
			// A release from a workstation that does not hold the lock updates no rows, and the
			// lock stays in place.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isWorkOrderOnPicklist(long workorder_id) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			// The database function returns a CHAR. Only "Y" counts as true, and a failed call
			// returns false after the exception handler runs.
			stmt = conn.prepareCall("{? = call isworkorderonpicklist( ? )}");
			stmt.registerOutParameter(1, java.sql.Types.CHAR);
			stmt.setLong(2, workorder_id);

			stmt.execute();
			return ("Y".equals(stmt.getString(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return false;
	}

	@Override
	public boolean isStockroomRegisterPickingFlag(long workorder_id, String setting) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// the setting is used as a column name, so only plain identifiers are accepted
			if (!setting.matches("[A-Za-z0-9_]+")) {
				return result;
			}
			// The setting is appended to the SQL text and upper-cased, because a column name
			// cannot be bound as a parameter.
			String sqlStatement = new StringBuilder("SELECT S. ").append(setting.toUpperCase()).
					append(" FROM STOCKROOM S, WORKORDER W ").
					append(" WHERE W.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID ").
					append(" AND WORKORDER_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if ("Y".equals(rs.getString(1))) {
					result = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

}
