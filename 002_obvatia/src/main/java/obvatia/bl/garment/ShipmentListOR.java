/*
 * Holds the header of a shipment list between two business units, one shipping and one receiving.
 * It carries a list number and a receive status, each behind a plain getter and setter.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * Shipment list or of the garment module, with the values its persistence delegate loads and stores.
 */
public class ShipmentListOR extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit shipByBusinessUnit;
	private BusinessUnit shipToBusinessUnit;
	/**
	 * An int, so values above Integer.MAX_VALUE cannot be held, unlike the long number in
	 * ShipmentList.
	 */
	private int shipmentListNumber;
	/**
	 * A plain int, whereas ShipmentList uses a Status object; this class gives its values no
	 * meaning.
	 */
	private int receiveStatus;

	public ShipmentListOR() {
		super();
	}

	public ShipmentListOR(long id) {
		super(id);
	}

	public BusinessUnit getShipByBusinessUnit() {
		return shipByBusinessUnit;
	}

	public void setShipByBusinessUnit(BusinessUnit shipByBusinessUnit) {
		this.shipByBusinessUnit = shipByBusinessUnit;
	}

	public BusinessUnit getShipToBusinessUnit() {
		return shipToBusinessUnit;
	}

	public void setShipToBusinessUnit(BusinessUnit shipToBusinessUnit) {
		this.shipToBusinessUnit = shipToBusinessUnit;
	}

	public int getShipmentListNumber() {
		return shipmentListNumber;
	}

	public void setShipmentListNumber(int shipmentListNumber) {
		this.shipmentListNumber = shipmentListNumber;
	}

	public int getReceiveStatus() {
		return receiveStatus;
	}

	public void setReceiveStatus(int receiveStatus) {
		this.receiveStatus = receiveStatus;
	}

}
