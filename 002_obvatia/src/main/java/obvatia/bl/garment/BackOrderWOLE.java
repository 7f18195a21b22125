package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order wole of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** The work order line emblem that waits for stock. */
	private WorkOrderLineEmblem workOrderLineEmblem;
	/** Reservation per grade (stockroom, item and grade) the back order waits on. */
	private StockReservationPerGrade stockReservationPerGrade;
	/** Requested quality grade. */
	private QualityGrade qualityGrade;
	/** True when the items are coded uniquely. */
	private boolean codeUniquely;
	/** Quantity on back order. */
	private int quantity;
	/** Quantity of the back order filled so far. */
	private int quantityFilled;


	public BackOrderWOLE() {
		super();
	}

	public BackOrderWOLE(long id) {
		super(id);
	}

	public WorkOrderLineEmblem getWorkOrderLineEmblem() {
		return workOrderLineEmblem;
	}

	public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem) {
		// Same fields as BackOrderWOL, keyed by work order line emblem instead of work order line.
		this.workOrderLineEmblem = workOrderLineEmblem;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		// No check here for negative values.
		this.quantity = quantity;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled) {
		// Not checked against quantity; nothing here stops it from exceeding quantity.
		this.quantityFilled = quantityFilled;
	}
}
