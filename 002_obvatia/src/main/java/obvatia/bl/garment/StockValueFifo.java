/*
 * Holds one stock movement entry against a StockReservationPerGrade record. It carries the entry's
 * date, type, origin, quantity, resulting stock quantity and piece value, plus optional purchase
 * order, work order and delivery note numbers. Besides the empty and id constructors, a full
 * constructor fills every field except remark in one call and stamps the transaction date from the
 * system clock.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Stock value fifo of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockValueFifo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	private int transactionType;
	private int origin;
	private long quantity;
	private long qtyActualStock;
	/**
	 * The three document numbers are Long and may be null when a movement has no such document;
	 * the full constructor accepts null for each.
	 */
	private Long purchaseOrderNumber;
	private double pieceValue;
	private Long workOrderNumber;
	/**
	 * remark is not a constructor parameter, so it stays null unless setRemark is called.
	 */
	private String remark;
	private Long deliveryNoteNumber;

	public StockValueFifo() {
		super();
	}

	public StockValueFifo(long id) {
		super(id);
	}

	/**
	 * Parameter order differs from field order: pieceValue comes before quantity and
	 * qtyActualStock. An integer passed in the pieceValue slot widens to double and compiles, so
	 * new StockValueFifo(r, t, o, 5, 10L, 3L, ...) stores pieceValue 5.0, quantity 10 and
	 * qtyActualStock 3.
	 */
	public StockValueFifo(StockReservationPerGrade stockReservationPerGrade, int transactionType, int origin,
			double pieceValue, long quantity, long qtyActualStock, Long purchaseOrderNumber, Long workOrderNumber,
			Long deliveryNoteNumber) {
		super();
		this.stockReservationPerGrade = stockReservationPerGrade;
		// The date is taken from the clock at construction, not from a parameter; call
		// setTransactionDate afterwards to record another date. The stored millisecond value
		// includes the time of day.
		this.transactionDate = new Date(System.currentTimeMillis());
		this.transactionType = transactionType;
		this.origin = origin;
		this.pieceValue = pieceValue;
		this.quantity = quantity;
		this.qtyActualStock = qtyActualStock;
		this.purchaseOrderNumber = purchaseOrderNumber;
		this.workOrderNumber = workOrderNumber;
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public long getQtyActualStock() {
		return qtyActualStock;
	}

	public void setQtyActualStock(long qtyActualStock) {
		this.qtyActualStock = qtyActualStock;
	}

	public Long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(Long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public void setPieceValue(double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public Long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(Long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}

	public void setDeliveryNoteNumber(Long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

}
