/*
 * Holds three raw ids, for a StockReservationPerGrade, a transaction type and a stock transaction,
 * with no object references and no checks; each is 0 until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product size quality of the garment module, with the values its persistence delegate loads and stores.
 */
public class ProductSizeQuality extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain long id, so this object holds no link to the reservation itself, unlike
	 * PickListLine, which keeps a StockReservationPerGrade object; resolving it is up to the
	 * caller.
	 */
	private long stockReservationPerGrade_ID;
	private long transactionTypeId;
	private long stockTransactionId;

	public ProductSizeQuality() {
		super();
	}

	public ProductSizeQuality(long id) {
		super(id);
	}

	public long getStockReservationPerGrade_ID() {
		return stockReservationPerGrade_ID;
	}

	public void setStockReservationPerGrade_ID(long stockReservationPerGrade_ID) {
		this.stockReservationPerGrade_ID = stockReservationPerGrade_ID;
	}

	public long getTransactionTypeId() {
		return transactionTypeId;
	}

	public void setTransactionTypeId(long transactionTypeId) {
		this.transactionTypeId = transactionTypeId;
	}

	public long getStockTransactionId() {
		return stockTransactionId;
	}

	public void setStockTransactionId(long stockTransactionId) {
		this.stockTransactionId = stockTransactionId;
	}

}
