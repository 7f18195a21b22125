package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work order line emblem reservation of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderLineEmblemReservation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * Plain int with no range check, so zero or a negative quantity is kept as given.
	 */
	private int quantity;

	public WorkOrderLineEmblemReservation() {
		super();
	}

	public WorkOrderLineEmblemReservation(long id) {
		super(id);
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
