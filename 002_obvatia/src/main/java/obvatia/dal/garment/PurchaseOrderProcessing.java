package obvatia.dal.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Purchase order steps of advanced purchasing that work on the details of the purchase order
 * lines (the part of a line that serves one back order execution or the replenishment).
 */
@Component
public class PurchaseOrderProcessing {

	private static final Logger logger = Logger.getLogger(PurchaseOrderProcessing.class);

	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

	/**
	 * Cancels what is still open on every detail of the purchase order line: the cancelled
	 * quantity of a detail becomes its ordered quantity minus what it received.
	 */
	public void cancelAllPurchaseOrderLineDetails(PurchaseOrderLine line) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// This replaces any earlier cancelled quantity instead of adding to it. A NULL
			// received quantity counts as 0, so ordered 10 with 4 received gives 6 cancelled.
			stmt = Transaction.getConnection().prepareStatement("update PURCHASEORDERLINEDETAIL"
					+ " set QUANTITYCANCELLED = QUANTITYORDERED - nvl(QUANTITYRECEIVED, 0)"
					+ " where PURCHASEORDERLINE_ID = ?");
			stmt.setLong(1, line.getID());
			// Zero rows, meaning a line without details, is not an error.
			int rows = stmt.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelled " + rows + " details of purchase order line " + line.getID());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Takes back the confirmation of a confirmed purchase order (status 25): it returns to the
	 * approved status 20 without confirm date and confirming user.
	 */
	public void unconfirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		Session session = AppServer.getCurrentSession();
		// Without a session, for example in a background run, the default locale is used to look
		// up the status.
		Locale locale = session != null ? session.getLocale() : Locale.getDefault();
		long statusID = AppServer.getInstance().getStatusID("PO", "20", locale);
		po.setStatus(new Status(statusID));
		// The ABS max date stands for "no confirm date".
		po.setConfirmDate(ABSUtil.getABSMaxDate());
		po.setConfirmedUser_id(0L);
		pdPurchaseOrderHeader.storeInfo(po);
	}

	/**
	 * Puts the quantity that the purchase order lines order on top of what their back order
	 * executions asked for (package or minimum quantities) on the replenishment detail of each
	 * line, created when the line has none.
	 */
	public void putGeneratedDiffPurchaseOrderQuantityOnReplenishment(long purchaseOrderHeaderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<long[]> diffs = new ArrayList<long[]>();
		try {
			// diff = line ordered - line cancelled - sum of the details ordered. For example, 12 -
			// 0 - 10 gives 2 for the replenishment detail.
			stmt = con.prepareStatement("select POL.PURCHASEORDERLINE_ID,"
					+ " POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - nvl((select sum(POLD.QUANTITYORDERED)"
					+ "   from PURCHASEORDERLINEDETAIL POLD where POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID), 0)"
					+ " from PURCHASEORDERLINE POL where POL.PURCHASEORDERHEADER_ID = ?");
			stmt.setLong(1, purchaseOrderHeaderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only a positive surplus is moved; lines whose details cover the line fully or
				// more are skipped.
				if (rs.getLong(2) > 0) {
					diffs.add(new long[] { rs.getLong(1), rs.getLong(2) });
				}
			}
			// All differences are read first and the query closed before any detail is written.
			// The sums therefore come from the state before this method.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			for (long[] diff : diffs) {
				// This adds to the replenishment detail if one exists. Zero rows means there is
				// none, and the insert below creates it.
				stmt = con.prepareStatement("update PURCHASEORDERLINEDETAIL set QUANTITYORDERED = QUANTITYORDERED + ?"
						+ " where PURCHASEORDERLINE_ID = ? and REPLENISHMENT = 1");
				stmt.setLong(1, diff[1]);
				stmt.setLong(2, diff[0]);
				int rows = stmt.executeUpdate();
				DbUtils.close(stmt);
				// Each statement is reset to null after closing so the finally block does not
				// close it again.
				stmt = null;
				if (rows == 0) {
					stmt = con.prepareStatement("insert into PURCHASEORDERLINEDETAIL (PURCHASEORDERLINEDETAIL_ID,"
							+ " PURCHASEORDERLINE_ID, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYRECEIVED, REPLENISHMENT)"
							+ " values (SEQ_PURCHASEORDERLINEDETAIL.nextval, ?, ?, 0, 0, 1)");
					stmt.setLong(1, diff[0]);
					stmt.setLong(2, diff[1]);
					stmt.executeUpdate();
					DbUtils.close(stmt);
					stmt = null;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
