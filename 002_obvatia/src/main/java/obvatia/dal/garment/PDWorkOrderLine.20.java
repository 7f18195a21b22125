package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>  implements IPDWorkOrderLine {

	/**
	 * Adds delivered, not yet invoiced emblems to the work order lines the caller passes in, and
	 * returns that same list. The first pass covers work orders that allow partial invoicing and
	 * picks up any delivery note with the given status. The second pass covers work orders
	 * invoiced only as a whole and requires the work order itself to be at its status. Both
	 * queries lock the sales-history rows FOR UPDATE, so they must run inside the caller's
	 * transaction until the invoice is written. On any error the error is handled and null is
	 * returned.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, ArrayList arWorkOrderLines) throws ServerArchipelException {
		Connection       con       = Transaction.getConnection();
		PreparedStatement stmt      = null;
		ResultSet         rs        = null;
		Iterator          it        = null;

		try {
			String     sqlIn   = "";
			String     sqlStatement;
			StringBuilder sb = new StringBuilder(sqlIn);
			// Narrows to the given delivery notes. IDs are cast to Long and written directly into
			// the SQL text. A null or empty list means no delivery-note filter at all.
			if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { " AND PN.PACKINGNOTE_ID IN (" });
				for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
					ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "" + ((Long) arDeliveryNoteIDs.get(i)).longValue() + ((i == arDeliveryNoteIDs.size() - 1) ? "" : ", ") });
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { ") " });
			}
			sqlIn = sb.toString();
			WorkOrderLine wol = null;
			WorkOrderLineEmblem wole;
			long prevWolID    = -1, prevWolEmbID = -1;
			int billedQty = 0;

			//retrieve delivered emblems of work orders that allow partial invoicing
			sqlStatement = new StringBuilder( "SELECT WOL.WORKORDERLINE_ID, " 
						   + "\n               WOLE.WORKORDERLINEEMBLEM_ID, " 
						   + "\n               WOLE.PRODUCT_ID, " 
						   + "\n               WOLE.SIZEDEFINITION_ID, " 
						   + "\n               WOLE.SALESPRICE,  " 
						   + "\n               GSH.GARMENTSALESHISTORY_ID,  " 
						   + "\n               GSH.QUANTITY " 
						   + "\n          FROM WORKORDERLINEEMBLEM WOLE, " 
						   + "\n               GARMENTSALESHISTORY GSH, " 
						   + "\n               WORKORDER           WO, " 
						   + "\n               PACKINGNOTELINE     PNL, " 
						   + "\n               PACKINGNOTE         PN, " 
						   + "\n               WORKORDERLINE       WOL " 
						   + "\n         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID " 
						   + "\n           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " 
						   + "\n           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
						   + "\n           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID " 
						   + "\n           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  " 
						   + "\n           AND PN.STATUS_ID = ?  " 
						   + "\n           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND WO.CUSTOMER_LINK_ID = ?  " 
						   + (invoiceBU != null ? "\n           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) " : "")
						   + "\n           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" 
						   + sqlIn 
						   + "         ORDER BY 1, 2 " 
						   + "\n           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order must follow the placeholders: packing-note status, customer, then the
			// three business-unit slots only when invoiceBU is set.
			stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index++, customer.getID());

			// The same unit is bound three times, because the work order matches if it is the
			// invoicing, owning or internal-processing unit.
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				// A new WorkOrderLine is built only when the line ID changes. This works because
				// rows come sorted by line ID first.
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}
				wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();

				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else
					wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else
					wole.setSizeDefinition(null);

				// The sales price and product come from the emblem row, so they are the same on
				// every history row of that emblem.
				wole.setSalesPrice(rs.getDouble(idx++));
				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));

				int gshQty = rs.getInt(idx++);
				// Rows are ordered by line ID and then by emblem ID, so all history rows for one
				// emblem come one after another. Consecutive rows for the same emblem add to a
				// running total, and a new emblem restarts it. For example, quantities of 4 and 6
				// for one emblem give 4 on the first row and 10 on the second. Changing the ORDER
				// BY breaks this sum.
				if ((prevWolID == wolID) && (prevWolEmbID == woleID))
					billedQty += gshQty;
				else
					billedQty = gshQty;
				// Each row creates a new emblem object, so the last row for an emblem carries the
				// full running total and replaces the earlier ones in the caller's list.
				wole.setQtyIssued(billedQty);

				// Only lines already in arWorkOrderLines are filled in. Delivered emblems whose
				// line is not in that list are read and locked but not returned. Matching relies
				// on WorkOrderLine equality by contains/indexOf.
				if (arWorkOrderLines.contains(wol)) {
					// Replacing an emblem that is already on the caller's line keeps the
					// sales-history IDs it collected in earlier rows or calls. The new emblem
					// object gets all of them, so the caller's list ends up holding every history
					// row that has to be linked to the invoice.
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						//carry the sales history ids of the already existent emblem over and replace it
						ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
									wole.getGarmentSalesHistoryIDs().add( (Long) emb.getGarmentSalesHistoryIDs().get(i));
								}
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}

						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					}
					else {
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
					}
				}

				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			rs.close();
			stmt.close();
			// The second query filters on PNL rather than PN, because PN only appears inside the
			// NOT EXISTS subquery.
			String sqlIn1     = "";
			StringBuilder sb1 = new StringBuilder(sqlIn1);
			if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
				ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { " AND PNL.PACKINGNOTE_ID IN (" });
				for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
					ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { "" + ((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ") });
				ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { ") " });
			}
			sqlIn1 = sb1.toString();

			//retrieve delivered emblems of work orders that are invoiced only as a whole
			sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID, " 
						   + "\n                     WOLE.WORKORDERLINEEMBLEM_ID, " 
						   + "\n                     WOLE.PRODUCT_ID, " 
						   + "\n                     WOLE.SIZEDEFINITION_ID, " 
						   + "\n                     WOLE.SALESPRICE,  " 
						   + "\n                     GSH.GARMENTSALESHISTORY_ID,  " 
						   + "\n                     GSH.QUANTITY " 
						   + "\n                FROM GARMENTSALESHISTORY GSH, " 
						   + "\n                     WORKORDER           WO, " 
						   + "\n                     PACKINGNOTELINE     PNL, " 
						   + "\n                     WORKORDERLINE       WOL, " 
						   + "\n                     WORKORDERLINEEMBLEM WOLE " 
						   + "\n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID " 
						   + "\n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " 
						   + "\n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
						   + "\n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID " 
						   + "\n                 AND NOT EXISTS " 
						   + "\n               (SELECT PN.PACKINGNOTE_ID " 
						   + "\n                        FROM PACKINGNOTE PN " 
						   + "\n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " 
						   + "\n                         AND PN.STATUS_ID <> ?)  " 
						   + "\n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND WO.CUSTOMER_LINK_ID = ?  " 
						   + (invoiceBU != null ? "\n                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) " : "")
						   + "\n                 AND WO.STATUS_ID = ?  " 
						   + "\n                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" 
						   + sqlIn1 
						   + "               ORDER BY 1, 2 "
						   + "\n                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index1 = 1;
			stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index1++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
			}
			// The work-order status is bound last because its placeholder comes after the optional
			// business-unit ones.
			stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			// Clears the grouping state so the first row of the second query does not continue a
			// total from the first query.
			wol = null;
			wole = null;
			prevWolID = -1;
			prevWolEmbID = -1;
			billedQty = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}
				wole = new WorkOrderLineEmblem(rs.getLong(idx++));
				long woleID = wole.getID();

				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setProduct(new Product(id));
				else
					wole.setProduct(null);

				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wole.setSizeDefinition(new SizeDefinition(id));
				else
					wole.setSizeDefinition(null);

				wole.setSalesPrice(rs.getDouble(idx++));
				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));

				int gshQty = rs.getInt(idx++);
				if ((prevWolID == wolID) && (prevWolEmbID == woleID))
					billedQty += gshQty;
				else
					billedQty = gshQty;
				wole.setQtyIssued(billedQty);

				if (arWorkOrderLines.contains(wol)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						//carry the sales history ids of the already existent emblem over and replace it
						ArrayList allEmblems = new ArrayList();

						allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
									wole.getGarmentSalesHistoryIDs().add( (Long) emb.getGarmentSalesHistoryIDs().get(i));
								}
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					}
					else {
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
					}
				}
				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			return arWorkOrderLines;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns true if at least one modification row exists for the line. Errors are handled and
	 * reported as false.
	 */
	@Override
	public boolean existsWorkOrderLineModification(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select 1 " +
									"from workorderlinemodification wom " + 
			                        "  where wom.workorderline_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Links a purchase request to every open line and emblem that has reservations against the
	 * given stock reservation and has no usable purchase order covering it. Returns the number of
	 * rows inserted across both passes. After an error, it still returns the count inserted so
	 * far.
	 */
	@Override
	public int updateWOLPurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSel = null;
		PreparedStatement stmtIns = null;
		ResultSet rs = null;
		int linesInserted = 0;

		try {
			// The "PO" 40 and 50 statuses are the purchase-order states that count as not
			// blocking, for example a completed or cancelled order. The "WO" 10, 20 and 25
			// statuses are the work-order states that still accept purchase requests.
			long statusIDPOCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDPOCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());

			long statusIDWONew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
			long statusIDWOInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
			long statusIDWOInProgressPrio = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
			
			//retrieve workorder lines without attached purchase orders or with fully completed purchase orders or nonreceived/non delivered purchase orders
			String sqlStatement = "select wol.workorderline_id, sum(wolr.quantity) " +
								  "  from workorder wo, workorderline wol " + 
								  "  left outer join purchaseorderline pol " +
								  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
								  "       on pol.purchaseorderline_id in " +
								  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
								  " workorderlinereservation wolr " +
								  " where wo.workorder_id = wol.workorder_id " +
								  "   and wol.workorderline_id = wolr.workorderline_id " +
								  "   and wolr.stockreservationpergrade_id = ? " +
								  "  and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
								  "   and wo.deliverfrom = 2 " +
								  "   and wo.status_id in (?, ?, ?) " +
								  "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
								  "       or po.status_id in (?, ?) " + 
								  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
								  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
								  "   group by wol.workorderline_id";

			// Bind order follows the SQL: reservation, three work-order statuses, then two
			// purchase-order statuses.
			stmtSel = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmtSel.setLong(idx++, stockReservationPerGradeID);
			stmtSel.setLong(idx++, statusIDWONew);
			stmtSel.setLong(idx++, statusIDWOInProgress);
			stmtSel.setLong(idx++, statusIDWOInProgressPrio);
			stmtSel.setLong(idx++, statusIDPOCompleted);
			stmtSel.setLong(idx++, statusIDPOCancelled);
			
			rs = stmtSel.executeQuery();
			stmtIns = con.prepareStatement(INSERT_WOLPR);
			while (rs.next()) {
				// Each inserted row gets its own sequence value. The quantity stored is the summed
				// reservation quantity for the line, and the fifth column always starts at 0.
				stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEPURCHREQ"));
				stmtIns.setLong(2, rs.getLong(1));
				stmtIns.setLong(3, purchaseRequestID);
				stmtIns.setInt(4, rs.getInt(2));
				stmtIns.setInt(5, 0);
				stmtIns.setLong(6, getSysUserID());
				stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				stmtIns.execute();
				linesInserted++;
			}
			// The first pass's statements are closed before the variables are reused. Otherwise
			// the finally block would close only the second pair.
			DbUtils.close(rs);
			if (stmtSel != null)
				stmtSel.close();
			if (stmtIns != null)
				stmtIns.close();

			//retrieve workorder emblem lines without attached purchase orders or with fully completed purchase orders or nonreceived/non delivered purchase orders
			sqlStatement = "select wole.workorderlineemblem_id, sum(woler.quantity) " +
								  "  from workorder wo, workorderline wol " + 
								  "  left outer join purchaseorderline pol " +
								  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
								  "       on pol.purchaseorderline_id in " +
								  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
								  " workorderlineemblemreservation woler, workorderlineemblem wole " +
								  " where wo.workorder_id = wol.workorder_id " +
								  "   and wol.workorderline_id = wole.workorderline_id " +
								  "   and wole.workorderlineemblem_id = woler.workorderlineemblem_id " +
								  "   and woler.stockreservationpergrade_id = ? " +
								  "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
								  "   and wo.deliverfrom = 2 " +
								  "   and wo.status_id in (?, ?, ?) " +
								  "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
								  "       or po.status_id in (?, ?) " + 
								  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
								  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
								  "   group by wole.workorderlineemblem_id";

			// Same filter as the first pass, but grouped per emblem and summing emblem
			// reservations.
			stmtSel = con.prepareStatement(sqlStatement);
			idx = 1;
			stmtSel.setLong(idx++, stockReservationPerGradeID);
			stmtSel.setLong(idx++, statusIDWONew);
			stmtSel.setLong(idx++, statusIDWOInProgress);
			stmtSel.setLong(idx++, statusIDWOInProgressPrio);
			stmtSel.setLong(idx++, statusIDPOCompleted);
			stmtSel.setLong(idx++, statusIDPOCancelled);
			
			rs = stmtSel.executeQuery();
			stmtIns = con.prepareStatement(INSERT_WOLEPR);
			while (rs.next()) {
				stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEEMBPURCHREQ"));
				stmtIns.setLong(2, rs.getLong(1));
				stmtIns.setLong(3, purchaseRequestID);
				stmtIns.setInt(4, rs.getInt(2));
				stmtIns.setInt(5, 0);
				stmtIns.setLong(6, getSysUserID());
				stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				stmtIns.execute();
				linesInserted++;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors raised while closing are handled here, so the count is still returned.
			try {
				DbUtils.close(rs);
				if (stmtSel != null)
					stmtSel.close();
				if (stmtIns != null)
					stmtIns.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return linesInserted;
	}
}
