/*
 * Links a PurchaseRequest to a StockReservationPerGrade along with the quantity allocated between
 * them, held in plain fields that setters overwrite without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Purchase request allocation of the garment module, with the values its persistence delegate loads and stores.
 */
public class PurchaseRequestAllocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PurchaseRequest purchaseRequest;
	/**
	 * A long like the request quantities; it is not compared with the request's quantityOrder, so
	 * an allocation larger than the request is stored as given.
	 */
	private long qtyAllocated;
	private StockReservationPerGrade stockReservationPerGrade;

	public PurchaseRequestAllocation() {
		super();
	}

	public PurchaseRequestAllocation(long id) {
		super(id);
	}

	public PurchaseRequest getPurchaseRequest() {
		return purchaseRequest;
	}

	public void setPurchaseRequest(PurchaseRequest purchaseRequest) {
		this.purchaseRequest = purchaseRequest;
	}

	public long getQtyAllocated() {
		return qtyAllocated;
	}

	public void setQtyAllocated(long qtyAllocated) {
		this.qtyAllocated = qtyAllocated;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

}
