/*
 * Holds one line of a ShipmentList: the quantity shipped for a work order line within a numbered
 * transport unit, with plain getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Shipment list line of the garment module, with the values its persistence delegate loads and stores.
 */
public class ShipmentListLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int transportUnitNumber;
	/**
	 * Defaults to 0, and negative values are stored as given.
	 */
	private int quantityShipped;
	/**
	 * ShipmentList keeps no collection of its lines, so this link runs only from line to list.
	 */
	private ShipmentList shipmentList;
	private WorkOrderLine workOrderLine;

	public ShipmentListLine() {
		super();
	}

	public ShipmentListLine(long id) {
		super(id);
	}

	public int getTransportUnitNumber() {
		return transportUnitNumber;
	}

	public void setTransportUnitNumber(int transportUnitNumber) {
		this.transportUnitNumber = transportUnitNumber;
	}

	public int getQuantityShipped() {
		return quantityShipped;
	}

	public void setQuantityShipped(int quantityShipped) {
		this.quantityShipped = quantityShipped;
	}

	public ShipmentList getShipmentList() {
		return shipmentList;
	}

	public void setShipmentList(ShipmentList shipmentList) {
		this.shipmentList = shipmentList;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
