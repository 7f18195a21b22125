package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Back orders of advanced purchasing: the part of a work order line (or of an emblem of it) that
 * cannot be served from stock waits as a back order on the reservation per grade of the
 * purchase stockroom until it is executed on a purchase requisition or purchase order.
 */
@Component
public class BackOrderProcessing {

	private static final Logger logger = Logger.getLogger(BackOrderProcessing.class);

	/** Processing level: the emblem has no back order execution. */
	public static final int LEVEL_NOT_PROCESSED = 0;
	/** Processing level: the back order is executed on a purchase requisition. */
	public static final int LEVEL_ON_PURCHASE_REQUISITION = 1;
	/** Processing level: the back order has an execution not yet on requisition or order. */
	public static final int LEVEL_EXECUTED = 2;
	/** Processing level: the back order is executed on a purchase order. */
	public static final int LEVEL_ON_PURCHASE_ORDER = 3;

	/** Run flag of allocations that only softly reserve incoming stock. */
	private static final int RUN_FLAG_SOFT = 0;

	private IPDBackOrderWOL pdBackOrderWOL;
	private IPDBackOrderWOLE pdBackOrderWOLE;
	private IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private IPDWorkOrderLine pdWorkOrderLine;

	/**
	 * Puts the quantity of the work order line on back order on the reservation per grade: an
	 * existing back order of the line gets the new quantity (never below what is filled), a
	 * missing one is created. A quantity of 0 or less removes a back order that has nothing
	 * filled.
	 */
	public void processBackOrderWOL(boolean codeUniquely, long workOrderLineID, StockReservationPerGrade srg,
			int quantity, QualityGrade requestedGrade) throws ServerArchipelException {
		// A work order line has at most one back order here, looked up by the line ID.
		BackOrderWOL bo = pdBackOrderWOL.getBackOrderWOL(workOrderLineID);
		// A back order with an ID of 0 or less counts as not stored, so the code falls through and
		// may create a new one.
		if (bo != null && bo.getID() > 0) {
			// A back order is only removed when nothing is filled and it is not on a purchase
			// requisition. Otherwise it stays and only its quantity is adjusted.
			if (quantity <= 0 && bo.getQuantityFilled() <= 0
					&& !pdBackOrderWOL.isBOWOLLinkedToPurchaseRequisition(bo.getID())) {
				pdBackOrderWOL.remove(bo.getID());
				return;
			}
			// The quantity never drops below what is already filled. For example, a request of 3
			// with 5 filled keeps 5. A request of -2 with 0 filled on a requisition gives 0.
			int newQuantity = Math.max(quantity, bo.getQuantityFilled());
			// The record is only written when the quantity actually changes.
			if (newQuantity != bo.getQuantity()) {
				pdBackOrderWOL.updateBOWOLQuantity(bo.getID(), newQuantity);
			}
			return;
		}
		// Without a back order, nothing is created when there is nothing to order or no
		// reservation per grade to attach it to.
		if (quantity <= 0 || srg == null) {
			return;
		}
		bo = new BackOrderWOL();
		bo.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		bo.setStockReservationPerGrade(srg);
		bo.setQualityGrade(requestedGrade);
		bo.setCodeUniquely(codeUniquely);
		bo.setQuantity(quantity);
		// A new back order starts with nothing filled, so it can still be removed later when its
		// quantity drops to 0.
		bo.setQuantityFilled(0);
		// The ID returned by create is kept on the object, so the debug line below can show it.
		bo.setID(pdBackOrderWOL.create(bo));
		if (logger.isDebugEnabled()) {
			logger.debug("Back order " + bo.getID() + " of " + quantity + " for work order line " + workOrderLineID);
		}
	}

	/**
	 * Brings the back order of the emblem in line with its requested quantity, as
	 * {@link #processBackOrderWOL} does for a work order line.
	 */
	public void synchronizeBackOrderWOLE(boolean codeUniquely, long workOrderLineEmblemID,
			StockReservationPerGrade srpg, int quantity, QualityGrade qualityGrade) throws ServerArchipelException {
		BackOrderWOLE bo = pdBackOrderWOLE.getBackOrderWOLE(workOrderLineEmblemID);
		if (bo != null && bo.getID() > 0) {
			if (quantity <= 0 && bo.getQuantityFilled() <= 0
					&& !pdBackOrderWOLE.isBOWOLELinkedToPurchaseRequisition(bo.getID())) {
				pdBackOrderWOLE.remove(bo.getID());
				return;
			}
			// This uses the same clamp as for work order lines. A requested quantity below the
			// filled quantity keeps the filled quantity.
			int newQuantity = Math.max(quantity, bo.getQuantityFilled());
			if (newQuantity != bo.getQuantity()) {
				// Unlike the line variant, the new quantity is set on the object and the whole
				// record is stored.
				bo.setQuantity(newQuantity);
				pdBackOrderWOLE.store(bo);
			}
			return;
		}
		if (quantity <= 0 || srpg == null) {
			return;
		}
		bo = new BackOrderWOLE();
		bo.setWorkOrderLineEmblem(new WorkOrderLineEmblem(workOrderLineEmblemID));
		bo.setStockReservationPerGrade(srpg);
		bo.setQualityGrade(qualityGrade);
		bo.setCodeUniquely(codeUniquely);
		bo.setQuantity(quantity);
		bo.setQuantityFilled(0);
		bo.setID(pdBackOrderWOLE.create(bo));
	}

	/**
	 * Cancels the back orders of the lines and emblems of a cancelled work order: back orders
	 * with nothing filled and not on a purchase requisition are deleted, the others keep only
	 * their filled quantity.
	 */
	public void cancelBackOrderLinesForWorkOrder(WorkOrder wo) throws ServerArchipelException {
		ArrayList lines = wo.getAllWorkOrderLines();
		// Lines not already held by the work order are read from the database.
		if (lines == null) {
			lines = pdWorkOrderLine.loadAll(wo.getID(), true, true, true, true);
		}
		// With no lines at all, there is nothing to cancel.
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			WorkOrderLine wol = (WorkOrderLine) o;
			BackOrderWOL bo = pdBackOrderWOL.getBackOrderWOL(wol.getID());
			if (bo != null && bo.getID() > 0) {
				if (bo.getQuantityFilled() <= 0 && !pdBackOrderWOL.isBOWOLLinkedToPurchaseRequisition(bo.getID())) {
					pdBackOrderWOL.remove(bo.getID());
				} else if (bo.getQuantity() != bo.getQuantityFilled()) {
					pdBackOrderWOL.updateBOWOLQuantity(bo.getID(), bo.getQuantityFilled());
				}
			}
			// The emblem back orders are handled whether or not the line itself had a back order.
			ArrayList<BackOrderWOLE> emblemBackOrders = pdBackOrderWOLE.getBackOrderWOLEForWOL(wol.getID());
			if (emblemBackOrders == null) {
				continue;
			}
			for (BackOrderWOLE boe : emblemBackOrders) {
				if (boe.getQuantityFilled() <= 0 && !pdBackOrderWOLE.isBOWOLELinkedToPurchaseRequisition(boe.getID())) {
					pdBackOrderWOLE.remove(boe.getID());
				} else if (boe.getQuantity() != boe.getQuantityFilled()) {
					boe.setQuantity(boe.getQuantityFilled());
					pdBackOrderWOLE.store(boe);
				}
			}
		}
	}

	/**
	 * Deletes the soft allocations of incoming stock to back orders that were made against the
	 * lines of the (replenishment) work order.
	 */
	public void deleteBackOrderAllocationsSoftlyReservedForWorkOrder(long workOrderID) throws ServerArchipelException {
		// The IDs are collected first and removed only after the statement and result set are
		// closed.
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select BOA.BACKORDERALLOCATIONWOL_ID"
					+ " from BACKORDERALLOCATIONWOL BOA, WORKORDERLINE WOL"
					+ " where BOA.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? and BOA.RUNFLAG = ?");
			stmt.setLong(1, workOrderID);
			// Only allocations with run flag 0 are selected. Other allocations of the same lines
			// stay.
			stmt.setInt(2, RUN_FLAG_SOFT);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			// If the handler returns without throwing, the IDs read before the failure are still
			// removed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids) {
			pdBackOrderAllocationWOL.remove(id.longValue());
		}
	}

	/**
	 * How far the back order of the emblem is processed: {@link #LEVEL_ON_PURCHASE_ORDER},
	 * {@link #LEVEL_ON_PURCHASE_REQUISITION}, {@link #LEVEL_EXECUTED} or
	 * {@link #LEVEL_NOT_PROCESSED}.
	 */
	public int getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(long workOrderLineEmblemID)
			throws ServerArchipelException {
		BackOrderWOLE bo = pdBackOrderWOLE.getBackOrderWOLE(workOrderLineEmblemID);
		// With no stored back order, no query is run.
		if (bo == null || bo.getID() <= 0) {
			return LEVEL_NOT_PROCESSED;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int executions = 0;
		boolean onPurchaseOrder = false;
		try {
			// Each row is one execution of the back order, with its number of purchase order
			// links.
			stmt = Transaction.getConnection().prepareStatement("select BOEE.BACKORDEREXECUTIONWOLE_ID,"
					+ " (select count(*) from BACKORDERPURCHASEORDERWOLE BOPOE"
					+ "   where BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID)"
					+ " from BACKORDEREXECUTIONWOLE BOEE where BOEE.BACKORDERWOLE_ID = ?");
			stmt.setLong(1, bo.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				executions++;
				// One execution on a purchase order is enough for the highest level.
				if (rs.getInt(2) > 0) {
					onPurchaseOrder = true;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The order of precedence is purchase order, then requisition, then executed, then not
		// processed. For example, 2 executions with one on a purchase order give 3, even when a
		// requisition link exists.
		if (onPurchaseOrder) {
			return LEVEL_ON_PURCHASE_ORDER;
		}
		if (pdBackOrderWOLE.isBOWOLELinkedToPurchaseRequisition(bo.getID())) {
			return LEVEL_ON_PURCHASE_REQUISITION;
		}
		// A back order with no executions and no requisition link counts as not processed.
		return executions > 0 ? LEVEL_EXECUTED : LEVEL_NOT_PROCESSED;
	}
}
