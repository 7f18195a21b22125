package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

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
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

	/**
	 * Maps each row to a new WorkOrderLine with its parent work order; customer and invoice
	 * business unit are shared by every row. Column 13 is quantity returned and 14 the remark,
	 * read out of column order.
	 */
	private ArrayList getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU, boolean loadExtended, boolean loadWOLE) throws SQLException, ServerArchipelException {
		// The fetch size is only a capacity hint; the list grows as rows are read.
		ArrayList al = new ArrayList(rs.getFetchSize());
		ArrayList allEmblems = null;
		while (rs.next()) {
			WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
			wol.setProduct(new Product(rs.getLong(2)));
			wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
			wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
			wol.setQuantityFilled(rs.getInt(5));
			wol.setSalesPrice(rs.getDouble(6));
			wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
			wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
			wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
			wol.getWorkOrder().setOrigin(rs.getInt(10));
			wol.getWorkOrder().setCompletionDate(rs.getDate(11));
			wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
			wol.getWorkOrder().setCustomer(customer);
			wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
			wol.getWorkOrder().setRemark(rs.getString(14));
			wol.setQuantityReturned(rs.getInt(13));
			// Column of the first optional field; advanced past the extended block when
			// loadExtended is set so the trailing columns keep their relative order.
			int index = 15;
			if (loadExtended) {
				long routeControlID = rs.getLong(15);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
				}
				long mountingOrderID = rs.getLong(16);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
				}
				long stockRoomID = rs.getLong(17);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
				// A null value in column 19 throws here, aborting the whole result set read,
				// unlike columns 23 which is compared with the constant first.
				wol.setCodeUniquely(rs.getString(19).equalsIgnoreCase("Y"));
				wol.setReasonCode(new ReasonCode(rs.getLong(20)));
				wol.getWorkOrder().setNeededDate(rs.getDate(21));
				wol.getWorkOrder().setDriverSales(rs.getString(22).equalsIgnoreCase("Y"));
				// Columns 23 and 24 are read inside this guard so a query that does not select
				// them still yields the line; the picked flag and pick-list value are then left
				// unset.
				try {
					wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
					wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
				} catch (Exception e) {
					// ignored when these columns cannot be read
				}
				index = 25;
			}
			wol.setDiscount(rs.getDouble(index++));
			wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

			if (loadWOLE) {
				allEmblems = wol.getAllEmblems();
				if (allEmblems == null) {
					allEmblems = new ArrayList();
				}
				// Each row contributes one emblem with placeholder ID -1; a null product or size
				// column leaves that reference null rather than pointing at ID 0.
				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1L);
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					wole.setProduct(new Product(id));
				} else {
					wole.setProduct(null);
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					wole.setSizeDefinition(new SizeDefinition(id));
				} else {
					wole.setSizeDefinition(null);
				}
				wole.setQtyIssued(rs.getInt(index++));
				wole.setSalesPrice(rs.getDouble(index++));
				allEmblems.add(wole);
				// Emblems are appended to the line's existing list, or a new list when it has
				// none, and the list is set back on the line.
				wol.setAllEmblems(allEmblems);
			}
			
			al.add(wol);
		}
		return al;
	}

	@Override
	public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select min(QG.PRIORITY) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// An aggregate query always returns one row, so this branch is not normally
				// reached; any failure is passed to the handler and 0 returned.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Updates SLA and optionally expected dates on the lines matched by work order number,
	 * product, size and reason codes, stamping the session user and current time.
	 */
	@Override
	public int updateWorkOrderLineFromAxapta(long woNumber, String productCode, String sizeCode, String modifCode,
			String reasonCode, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		int rows = 0;
		try {
			// A blank or "0" modification code selects the second statement, which matches lines
			// with no modification at sequence number 3; any other code must match the
			// modification at sequence 3.
			if (!modifCode.equals("") && !modifCode.equals("0")) {
				sqlStatement = new StringBuilder("update workorderline set workorderline.sladeliverydate = ?, ")
						.append(expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
						.append("     systemuser_id = ?, timestamp = ? ")
						.append("where workorderline_id in (select wol.workorderline_id ")
						.append("                           from workorder wo, workorderline wol, workorderlinemodification wolm, ")
						.append("                                 product p, sizedefinition s, modification m, reasoncode r ")
						.append("                           where wo.workorder_id = wol.workorder_id and ")
						.append("                           \t\t\twol.workorderline_id = wolm.workorderline_id and ")
						.append("                           \t\t\twol.product_link_id = p.product_id and ")
						.append("                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and ")
						.append("                           \t\t\twolm.modification_id = m.modification_id and ")
						.append("                           \t\t\twol.reasoncode_id = r.reasoncode_id and ")
						.append("                           \t\t\two.workordernumber = ? and ")
						.append("                           \t\t\tp.code = ? and ")
						.append("                           \t\t\ts.code = ? and ")
						.append("                           \t\t\tr.code = ? and ")
						.append("                           \t\t\tm.code = ? and ")
						.append("                           \t\t\twolm.sequencenumber = 3)").toString();
			}
			if (modifCode.equals("") || modifCode.equals("0")) {
				sqlStatement = new StringBuilder("update workorderline set workorderline.sladeliverydate = ?, ")
						.append(expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
						.append("     systemuser_id = ?, timestamp = ? ")
						.append("where workorderline_id in (select wol.workorderline_id ")
						.append("                           from workorder wo, workorderline wol,  ")
						.append("                           \t\t\tproduct p, sizedefinition s, reasoncode r ")
						.append("                           where wo.workorder_id = wol.workorder_id and ")
						.append("                           \t\t\twol.product_link_id = p.product_id and ")
						.append("                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and ")
						.append("                           \t\t\twol.reasoncode_id = r.reasoncode_id and ")
						.append("                           \t\t\two.workordernumber = ? and ")
						.append("                           \t\t\tp.code = ? and ")
						.append("                           \t\t\ts.code = ? and ")
						.append("                           \t\t\tr.code = ? and ")
						.append("                           \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm ")
						.append("                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or ")
						.append("                           \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm ")
						.append("                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id and ")
						.append("                           \t\t\t                    wolm.sequencenumber = 3) ) )").toString();
			}

			stmt = con.prepareStatement(sqlStatement);
			// Parameters follow the placeholder order of whichever statement was built; the
			// modification code comes last and only for the first form.
			int i = 1;
			stmt.setDate(i++, slaDeliveryDate);
			if (expectedCompletedDate != null) {
				stmt.setDate(i++, expectedCompletedDate);
			}
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, woNumber);
			stmt.setString(i++, productCode);
			stmt.setString(i++, sizeCode);
			stmt.setString(i++, reasonCode);

			if (!modifCode.equals("") && !modifCode.equals("0")) {
				stmt.setString(i++, modifCode);
			}
			// Returns the count of updated lines; on any failure the handler is called and 0 is
			// returned.
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return rows;
	}

	/**
	 * Returns null when no line of the work order is tied to the given rental quantity adjustment;
	 * only the first matching row is used.
	 */
	@Override
	public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery from workorderline wol, product p where wol.product_link_id=p.product_id and \t\t\t wol.workorder_id = ?       and wol.rentalqtyadjustment_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, rentalQuantityAdjustmentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	/**
	 * True when an active automatic-sales product list entry exists for the line's customer,
	 * product, finishing method and size (or the '*' size) today; otherwise falls back to the
	 * reason code's inventory trigger being 9.
	 */
	@Override
	public boolean isSales(long reasonCodeID, long wolID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean resultOk = false;
		// Both bounds of the active date range are compared with this same date value.
		Date today = new java.sql.Date(System.currentTimeMillis());
		try {
			sqlStatement = " select plpc.automaticsales " +
					"  from productlistpercustomer plpc " +
					", workorderline wol  " +
					" ,   workorder wo, sizedefinition sd  " +
					" where plpc.product_id = wol.product_link_id and  (sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   plpc.finishingmethod_id = wol.finishingmethod_id and" +
					"  plpc.sizedefinition_id=sd.sizedefinition_id and   wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and" +
					" plpc.dateactive <= ? and plpc.dateinactive >= ? and" +
					"   plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, today);
			stmt.setDate(2, today);
			stmt.setLong(3, wolID);
			rs = stmt.executeQuery();

			if (rs.next()) {						
				resultOk = ((rs.getString(1) != null && rs.getString(1).equals("Y")) ? true : false);
			}
			// The first statement and result set are closed before being replaced so the finally
			// block closes only the second pair.
			if (resultOk == false) {
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					resultOk = (rs.getInt(1) == 9) ? true : false;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultOk;
	}

	/**
	 * Writes price and discount from the object along with the session user and current time; no
	 * row count is returned.
	 */
	@Override
	public void updatePriceAndDiscount(WorkOrderLine wol) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE SET  SALESPRICE = ?, "
					+ " DISCOUNTPERCENTAGE= ?, " 
					+ " WORKORDERLINE.TIMESTAMP = ?, "
					+ " WORKORDERLINE.SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);						
			stmt.setDouble(1, wol.getSalesPrice());
			stmt.setDouble(2, wol.getDiscount());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, wol.getID());							
			stmt.execute();
		} catch (Exception e) {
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
	public int getParentOrigin(long wolID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int origin = -1;
		try {
			sqlStatement = " select wo.origin " +
					"  from workorderline wol, workorder wo " +
					"  where wol.workorder_id = wo.workorder_id " +
					"  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);			
			rs = stmt.executeQuery();
			if (rs.next()) {
				origin = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return origin;
	}

	/**
	 * Only work orders with origin 10 or 6 on pick lists of origin 2, where the pick line origin
	 * type equals the work order origin, are returned, largest outstanding quantity to pick first.
	 */
	@Override
	public ArrayList getWorkOrderLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {			
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID, "
					+" \t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "
					+" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "
					+" WHERE PLO.PICKLISTLINE_ID = ? "
					+ "        AND PLO.BASELINETABLE = ? "
					+"        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					+"        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					+"        AND PL.PICKLIST_ID = P.PICKLIST_ID "
					+"        AND PLO.BASELINETYPE = WO.ORIGIN "
					+"        AND WO.ORIGIN IN( 10, 6 )   "
					+"\t\t\tAND P.ORIGIN =  2 "
					+"       AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+" ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, pickListLineID);	
			stmt.setString(idx++, "WORKORDERLINE");
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
				wol.getWorkOrder().setOrigin(rs.getInt(index++));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
				result.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList getWOLsForRegisterStockMovements(long woID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			String sqlStatement = "select t.stockroomlocation_id, "
					+"       pl.stockreservationpergrade_id, "
					+"       wol.workorderline_id, "
					+"       wol.quantityfirstdelivery, "
					+"       wol.reasoncode_id, "
					+"       wol.codeuniquely, "
					+"\t\t\t\twol.salesitem,"
					+"\t\t\t\twol.quantitymounted "
					+"  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc  "
					+" left outer join truck t on t.code = rc.truckcode "
					+"                         and t.plant_id = rc.plant_id "
					+" where wo.workorder_id = ? "
					+"   and wol.workorder_id = wo.workorder_id "
					+"   and rc.routecontrol_id = wo.routecontrol_id "
					+"   and r.route_id = rc.route_id "
					+"   and po.baselinetype = 10  "
					+" and po.baselinetable_link_id=wol.workorderline_id "
					+"   and po.baselinetable='WORKORDERLINE' "
					+"   and pl.picklistline_id = po.picklistline_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, woID);	
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;				
				long locID = rs.getLong(index++);
				if (!rs.wasNull()) {
					wol.setSizeDefinition(new SizeDefinition(locID));					
				}
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				// A null codeuniquely or salesitem value throws here and stops reading further
				// rows, so the list may be partial.
				wol.setCodeUniquely(rs.getString(index++).equalsIgnoreCase("Y"));
				wol.setSalesItem(rs.getString(index++).equalsIgnoreCase("Y"));
				wol.setQtyMounted(rs.getInt(index++));
				result.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaders) throws ServerArchipelException {
		// A null or empty list returns false without querying; the list elements must be Long
		// header IDs, one placeholder each.
		if (purchaseOrderHeaders != null && purchaseOrderHeaders.size() != 0) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sqlStatement = null;
			try {
				sqlStatement = new StringBuilder("   select count(1) ")
						.append("    from workorderline wol, purchaseorderline pol, purchaseorderheader poh ")
						.append("   where wol.purchaseorderline_id = pol.purchaseorderline_id ")
						.append("     and pol.purchaseorderheader_id = poh.purchaseorderheader_id ")
						.append("     and poh.purchaseorderheader_id in (")
						.append(getParams(purchaseOrderHeaders.size())).append(") ").toString();
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				for (Iterator it = purchaseOrderHeaders.iterator(); it.hasNext();) {
					stmt.setLong(index++, (Long) it.next());
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					// Any failure is passed to the handler and the method falls through to false.
					return rs.getInt(1) != 0;
				} else {
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return false;
	}
}
