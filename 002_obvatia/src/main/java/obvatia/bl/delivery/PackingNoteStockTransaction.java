/*
 * Records one stock movement for a packing note line: the stock room by numeric ID, a quantity and
 * the moment it was booked. The stock room is held only as an ID, not as an object, so nothing
 * here checks that it exists.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Stock transaction booked for a packing note line (items taken from a stock room).
 */
public class PackingNoteStockTransaction extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private PackingNoteLine packingNoteLine;
	private long stockRoomID;
	/**
	 * Plain int with no sign or range check; whatever the caller sets is stored.
	 */
	private int quantity;
	private Timestamp transactionTimestamp;
	/**
	 * Starts as a space, like the other dbFlag fields in this package, and changes only through
	 * setDbFlag.
	 */
	private char dbFlag = ' ';

	public PackingNoteStockTransaction() {
		super();
	}

	public PackingNoteStockTransaction(long id) {
		super(id);
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
