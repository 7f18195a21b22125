/*
 * Records stock quantities at one stock room location for one per-grade reservation: non-unique,
 * unique and unique-with-modification counts, a stock difference, and the last count with its time
 * and user id. The stock difference and count values are boxed Longs, so they stay null until set,
 * while the three quantity longs start at 0.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * Stock quantity of the garment module, stored in table STOCKQUANTITY by PDStockQuantity.
 */
public class StockQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * Null means no difference has been stored; unboxing it into a long while it is null throws
	 * NullPointerException.
	 */
	private Long stockDifference;
	private long qtyNonUnique;
	private StockRoomLocation stockRoomLocation;
	private long qtyUniqueWithModifications;
	private long qtyUnique;
	private Long qtyCounted;
	private Timestamp dateCounted;
	private Long lastCountUserID;

	public StockQuantity() {
		super();
	}

	public StockQuantity(long id) {
		super(id);
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public Long getStockDifference() {
		return stockDifference;
	}

	public void setStockDifference(Long stockDifference) {
		this.stockDifference = stockDifference;
	}

	public long getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public long getQtyUniqueWithModifications() {
		return qtyUniqueWithModifications;
	}

	public void setQtyUniqueWithModifications(long qtyUniqueWithModifications) {
		this.qtyUniqueWithModifications = qtyUniqueWithModifications;
	}

	public long getQtyUnique() {
		return qtyUnique;
	}

	public void setQtyUnique(long qtyUnique) {
		this.qtyUnique = qtyUnique;
	}

	public Long getQtyCounted() {
		return qtyCounted;
	}

	/**
	 * Takes a Long, so passing null clears the count; a literal int such as 5 picks the int
	 * overload below instead.
	 */
	public void setQtyCounted(Long qtyCounted) {
		this.qtyCounted = qtyCounted;
	}

	/** Sets the counted quantity from a plain int count. */
	public void setQtyCounted(int qtyCounted) {
		// Boxes the value, so setQtyCounted(7) stores Long 7; an int cannot be null, so this
		// overload never clears the count.
		this.qtyCounted = Long.valueOf(qtyCounted);
	}

	public Timestamp getDateCounted() {
		return dateCounted;
	}

	public void setDateCounted(Timestamp dateCounted) {
		this.dateCounted = dateCounted;
	}

	public Long getLastCountUserID() {
		return lastCountUserID;
	}

	public void setLastCountUserID(Long lastCountUserID) {
		this.lastCountUserID = lastCountUserID;
	}

}
