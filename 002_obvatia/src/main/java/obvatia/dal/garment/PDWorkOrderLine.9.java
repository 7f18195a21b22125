package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine{
	@Override
	public void updateExpectedDate(long purchaseOrderLineID, Date date, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// settings 2 and 3 restrict the update to a given delivery source
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3 ? true : false);

		// Any exception, including a missing session or failed status lookup, goes to
		// ExceptionHandlerServer; the statement is still closed in finally. The connection belongs
		// to the current Transaction and is not closed here.
		try {
			//Update Workorderline of Workorder with Purchaseorderlineid or filled by Workorderlinepurchordline
			String sqlStatement =
					new StringBuilder(" UPDATE WORKORDERLINE ")
							.append("    SET EXPECTEDDATE                = ?, ")
							.append("       WORKORDERLINE.TIMESTAMP     = ?, ")
							.append("       WORKORDERLINE.SYSTEMUSER_ID = ? ")
							.append(" WHERE WORKORDERLINE.WORKORDERLINE_ID IN (SELECT WOL.WORKORDERLINE_ID \n")
							.append("  FROM WORKORDERLINE WOL \n")
							.append("  JOIN WORKORDER WO \n")
							.append("    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
							.append(" WHERE WOL.PURCHASEORDERLINE_ID = ? \n")                      
							.append("   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")                   // customerflow only
							.append("   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n") // workorderline open
							.append((checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : ""))
							.append("   AND WO.STATUS_ID NOT IN (?, ?) \n")
							.append("   AND WO.ORIGIN NOT IN (?, ?, ?) \n")
							.append("UNION ALL \n")                     //both queries must be executed
							.append("SELECT WOL.WORKORDERLINE_ID \n")
							.append("  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
							.append("  JOIN WORKORDERLINE WOL \n")
							.append("    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
							.append("  JOIN WORKORDER WO \n")
							.append("    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
							.append(" WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
							.append("   AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
							.append("   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n") // workorderline open
							.append("   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n") // customerflow only
							.append((checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : ""))
							.append("   AND WO.STATUS_ID NOT IN (?, ?) \n")
							.append("   AND WO.ORIGIN NOT IN (?, ?, ?))")

							.toString();
			// Only open lines are touched: ordered must exceed filled plus cancelled, so a line
			// with 10 ordered, 6 filled and 4 cancelled is skipped. Lines linked directly by
			// PURCHASEORDERLINE_ID come from the first select; the second picks up lines linked
			// only through WORKORDERLINEPURCHORDLINE and skips any with a direct link, so a line
			// matched by both paths is not counted twice.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, date);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());

			// The statement is two selects joined by UNION ALL, each with the same placeholders in
			// the same order: purchase order line, optional deliver-from, two excluded statuses,
			// three excluded origins. Looping twice binds both halves; adding a placeholder to one
			// select means adding it to both and here, or every later index shifts.
			for (int i = 0; i < 2; i++) { //this loop is made to set all the parameters double
				stmt.setLong(index++, purchaseOrderLineID);
				// The deliver-from placeholder only exists in the SQL when checkWoDeliverFrom is
				// true, so it must be bound under exactly the same condition. Setting 2 binds
				// deliver-from 2 and setting 3 binds 1; with any other setting neither the clause
				// nor the parameter is present.
				if (checkWoDeliverFrom) {
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(index++, 2L);
					} else {
						if (ssUpdateEddOnConfirmPO == 3) {
							stmt.setLong(index++, 1L);
						}
					}
				}
				// Status IDs are looked up by the session locale on each pass, so both halves of
				// the union exclude the same workorder statuses "40" and "30".
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
				// excluded workorder origins
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				stmt.setInt(index++, 12);
			}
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
	public void updateExpectedDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Overwrites the expected date on every line of the workorder, open or not, and leaves
			// TIMESTAMP and SYSTEMUSER_ID unchanged.
			String sqlStatement = "UPDATE WORKORDERLINE SET EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, workOrderID);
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
	public void updateStartRentDateForWorkOrder(long workOrderID, Date date, boolean onlyIfNull) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = new StringBuilder(" UPDATE WORKORDERLINE ")
					.append("SET STARTRENTDATE = ?, ")
					.append(" WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? ")
					.append(" WHERE WORKORDERLINE.WORKORDER_ID = ? ")
					.append((onlyIfNull ? " AND STARTRENTDATE IS NULL" : ""))
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);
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
	public void updateInternalShippingDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try	{
			// Like the expected date update, this touches all lines of the workorder without
			// recording user or time.
			String sqlStatement = " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ? ";
			sqlStatement += " WHERE WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, workOrderID);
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

	/**
	 * Assigns a purchase request to reserved workorder lines and their emblems that have no
	 * purchase order line, or whose line is finished, cancelled, or still open on a completed or
	 * cancelled order delivering from source 2.
	 */
	@Override
	public int updatePurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdWOL = 0;
		int rowsUpdWOLE = 0;
		try {
			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", this.getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", this.getSession().getLocale());
			String sqlStatement =
					" UPDATE WORKORDERLINE "
							+ "SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in"
							+ "         (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER "
							+ "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
							+ "          WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND "
							+ "              ( "
							+ "                (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?)" +
							"                OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
							+ "                  AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
							+ "                  AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "                OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
							+ "                  AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "              ) "
							+ "          ) "
							+ "         ) AND "
							+ "         WORKORDERLINE_ID IN "
							+ " (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID\n "
							+ "         FROM WORKORDERLINERESERVATION join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id\n "
							+ "         join workorder wo on wo.workorder_id=wol_progress.workorder_id\n "
							+ "        WHERE STOCKRESERVATIONPERGRADE_ID = ? \n"
							+ "        and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID\n "
							+ "        and wo.status_id not in (?,?)\n "
							+ "        ) ";

			// Priority 1 keeps lines whose reason code has inventory trigger 6, priority 2 keeps
			// those whose trigger differs from 6; any other priority adds no reason-code filter.
			// This appended text has no placeholders, so the binding order below stays the same
			// either way.
			if (priority > 0 && priority <= 2) {
				sqlStatement += new StringBuilder("")
						.append("   AND REASONCODE_ID IN ")
						.append("       (SELECT RC.REASONCODE_ID ")
						.append("          FROM REASONCODE RC ")
						.append("         WHERE RC.INVENTORYTRIGGER")
						.append((priority == 1 ? " = " : " != "))
						.append(6)
						.append("  ) ")
						.toString();
			}
			stmt = con.prepareStatement(sqlStatement);

			// Binding order follows the SQL text: the three SET values, then completed and
			// cancelled PO statuses, deliver-from 2, the statuses twice more for the two other OR
			// branches, the reservation-per-grade ID, and finally the two workorder statuses
			// excluded in the reservation subquery. This reuses the PO status IDs for the
			// workorder check, so changes to either list must keep the pairs aligned.
			int i = 1;
			stmt.setLong(i++, purchaseRequestID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, stockReservationPerGradeID);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);

			rowsUpdWOL = stmt.executeUpdate();
			// The first statement is closed before the variable is reassigned; otherwise it would
			// stay open, since finally only closes the last one.
			stmt.close();

			sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM "
							+ "SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in "
							+ "        (SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE "
							+ "               WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
							+ "               WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND "
							+ "               WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND "
							+ "               (                (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?)" +
							"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
							+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
							+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
							+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "               )) ) "
							+ "        AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN "
							+ "           (SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION "
							+ "           WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";

			// For emblems the reason-code filter goes through the parent workorder line, because
			// the emblem row is matched on WORKORDERLINE_ID rather than its own reason code.
			if (priority > 0 && priority <= 2) {
				sqlStatement += new StringBuilder("")
						.append("   AND WORKORDERLINE_ID IN ")
						.append("       (SELECT WOL.WORKORDERLINE_ID ")
						.append("          FROM WORKORDERLINE WOL, REASONCODE RC ")
						.append("         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER")
						.append((priority == 1 ? " = " : " != "))
						.append(6)
						.append("  ) ")
						.toString();
			}

			// Same bindings as the workorder line update minus the final two status IDs, since the
			// emblem reservation subquery has no status filter.
			stmt = con.prepareStatement(sqlStatement);
			i = 1;
			stmt.setLong(i++, purchaseRequestID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, stockReservationPerGradeID);

			rowsUpdWOLE = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Returns the total rows changed in both tables. If the first update succeeded and the
		// second failed, the handled exception leaves the emblem count at zero.
		return rowsUpdWOL + rowsUpdWOLE ;
	}

	/**
	 * Moves every workorder line and emblem from the purchase request to the given purchase order
	 * line and clears the request ID, so a second call with the same request finds nothing to
	 * update.
	 */
	@Override
	public void updatePurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try	{
			// One timestamp is shared by both updates so the lines and their emblems carry the
			// same change time.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			String sqlStatement =
					" UPDATE WORKORDERLINE SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE PURCHASEREQUEST_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			// The request ID is written as SQL NULL, which is why the WHERE on PURCHASEREQUEST_ID
			// no longer matches these rows afterwards.
			stmt.setNull(2, Types.NUMERIC);
			stmt.setTimestamp(3, today);
			stmt.setLong(4, this.getSession().getSysUserProfile().getID());
			stmt.setLong(5, purchaseRequestID);

			stmt.executeUpdate();

			DbUtils.close(stmt);
			sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, "
							+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE PURCHASEREQUEST_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setNull(2, Types.NUMERIC);
			stmt.setTimestamp(3, today);
			stmt.setLong(4, this.getSession().getSysUserProfile().getID());
			stmt.setLong(5, purchaseRequestID);

			stmt.executeUpdate();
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
}
