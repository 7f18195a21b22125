/*
 * Holds the header of a shipment list, with its number, the supplying stockroom, a status, a
 * completion date and the business unit it ships to. Each value sits behind a plain getter and
 * setter.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * Shipment list of the garment module, with the values its persistence delegate loads and stores.
 */
public class ShipmentList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A long, whereas ShipmentListOR keeps its number as an int.
	 */
	private long shipmentListNumber;
	private StockRoom supplyingStockroom;
	private Status status;
	/**
	 * A java.sql.Date, and null until set.
	 */
	private Date completionDate;
	private BusinessUnit shipToBusinessUnit;

	public ShipmentList() {
		super();
	}

	public ShipmentList(long id) {
		super(id);
	}

	public long getShipmentListNumber() {
		return shipmentListNumber;
	}

	public void setShipmentListNumber(long shipmentListNumber) {
		this.shipmentListNumber = shipmentListNumber;
	}

	public StockRoom getSupplyingStockroom() {
		return supplyingStockroom;
	}

	public void setSupplyingStockroom(StockRoom supplyingStockroom) {
		this.supplyingStockroom = supplyingStockroom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public BusinessUnit getShipToBusinessUnit() {
		return shipToBusinessUnit;
	}

	public void setShipToBusinessUnit(BusinessUnit shipToBusinessUnit) {
		this.shipToBusinessUnit = shipToBusinessUnit;
	}

}
