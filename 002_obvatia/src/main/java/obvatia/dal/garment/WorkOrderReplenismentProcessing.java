package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Processing of the stock replenishment work orders (origin 12) of advanced purchasing.
 */
@Service
@Scope("prototype")
public class WorkOrderReplenismentProcessing implements MethodObject {

	private static final Logger logger = Logger.getLogger(WorkOrderReplenismentProcessing.class);

	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDStockRoom pdStockRoom;

	/**
	 * Moves replenishment work order lines of a purchase order's ordering stockroom to the
	 * replenishment work order of the stockroom the purchase order is shipped to. Each line goes to
	 * the open replenishment order of the ship-to stockroom with the same customer and ownership;
	 * such an order is created when there is none. The moved line gets the next replenishment
	 * sequence number of its new order; its back order links stay with it.
	 *
	 * @param shipToStockroomID the ship-to stockroom of the purchase order
	 * @param replWOLines       the replenishment lines to move
	 */
	public void moveReplenishmentToPOShipToStockroom(long shipToStockroomID, List<WorkOrderLine> replWOLines)
			throws ServerArchipelException {
		// Null or empty input changes nothing.
		if (replWOLines == null || replWOLines.isEmpty()) {
			return;
		}
		StockRoom shipToStockroom = new StockRoom(shipToStockroomID);
		pdStockRoom.loadInfo(shipToStockroom);

		// target replenishment order per customer and ownership, so each is looked up once
		Map<String, WorkOrder> targets = new HashMap<String, WorkOrder>();
		for (WorkOrderLine wol : replWOLines) {
			WorkOrder source = wol.getWorkOrder();
			if (source == null) {
				continue;
			}
			// Fills the stockroom, customer and ownership of the source order that are read below.
			pdWorkOrder.loadInfo(source);
			// already on an order of the ship-to stockroom
			if (source.getProcessingStockRoom() != null && source.getProcessingStockRoom().getID() == shipToStockroomID) {
				continue;
			}
			long customerID = source.getCustomer() != null ? source.getCustomer().getID() : -1;
			boolean customerOwned = source.isCustomerOwned();
			// Lines without a customer share key "-1/…", so they go to one target per ownership.
			String key = customerID + "/" + customerOwned;
			WorkOrder target = targets.get(key);
			if (target == null) {
				// A new order is created only when the ship-to stockroom has no open replenishment
				// order for this key.
				target = pdWorkOrder.getReplenishmentWorkOrderNew(shipToStockroomID, customerID, customerOwned);
				if (target == null) {
					target = new WorkOrder();
					target.setProcessingStockRoom(shipToStockroom);
					target.setBusinessUnit(shipToStockroom.getManagedByBU());
					target.setCustomer(customerID > 0 ? source.getCustomer() : null);
					target.setCustomerOwned(customerOwned);
					target = pdWorkOrder.createWOReplenishment(target);
				}
				targets.put(key, target);
			}
			// The maximum is read again for each line, after the previous line was stored. Lines
			// moved to one target are numbered on from its current highest, e.g. 4 -> 5, 6.
			int sequence = pdWorkOrderLine.getMaxReplenishmentSeq(target.getID());
			wol.setWorkOrder(target);
			wol.setReplenishmentSequenceNumber(sequence + 1);
			pdWorkOrderLine.store(wol);
			logger.debug("Replenishment line " + wol.getID() + " moved from work order " + source.getID()
					+ " to work order " + target.getID() + " of stockroom " + shipToStockroomID);
		}
	}
}
