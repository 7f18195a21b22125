/*
 * One line of a pick list, linked to its PickList and to a StockReservationPerGrade, with
 * quantities required, to pick and picked plus a truck difference. It takes part in IPOChild
 * through dbFlag, and its makeCopy narrows the inherited copy to PickListLine.
 * PickListLineLocation, PickListLineOrigin and PickListStockTransaction each point back to a line,
 * while this class keeps no list of them.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Pick list line of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private int stockType;
	private long lineNumber;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * The quantities are independent ints; nothing here keeps qtyPicked at or below qtyToPick, or
	 * qtyToPick at or below qtyRequired.
	 */
	private int qtyToPick;
	private int qtyRequired;
	private int qtyTruckDifference;
	private PickList pickList;
	/**
	 * The dummy numbers and origin are plain values, 0 until set, not references to stored
	 * objects.
	 */
	private long dummyPackingNoteNumber;
	private long dummyWorkOrderNumber;
	private int dummyWorkOrderOrigin;
	private boolean pickWithDiff;
	private int qtyPicked;
	private boolean confirmedCompletely;
	/**
	 * Blank by default rather than the zero char, so a new line reports ' ' until setDbFlag is
	 * called.
	 */
	private char dbFlag = ' ';

	public PickListLine() {
		super();
	}

	public PickListLine(long id) {
		super(id);
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(long lineNumber) {
		this.lineNumber = lineNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public int getQtyRequired() {
		return qtyRequired;
	}

	public void setQtyRequired(int qtyRequired) {
		this.qtyRequired = qtyRequired;
	}

	public int getQtyTruckDifference() {
		return qtyTruckDifference;
	}

	public void setQtyTruckDifference(int qtyTruckDifference) {
		this.qtyTruckDifference = qtyTruckDifference;
	}

	public PickList getPickList() {
		return pickList;
	}

	public void setPickList(PickList pickList) {
		this.pickList = pickList;
	}

	public long getDummyPackingNoteNumber() {
		return dummyPackingNoteNumber;
	}

	public void setDummyPackingNoteNumber(long dummyPackingNoteNumber) {
		this.dummyPackingNoteNumber = dummyPackingNoteNumber;
	}

	public long getDummyWorkOrderNumber() {
		return dummyWorkOrderNumber;
	}

	public void setDummyWorkOrderNumber(long dummyWorkOrderNumber) {
		this.dummyWorkOrderNumber = dummyWorkOrderNumber;
	}

	public int getDummyWorkOrderOrigin() {
		return dummyWorkOrderOrigin;
	}

	public void setDummyWorkOrderOrigin(int dummyWorkOrderOrigin) {
		this.dummyWorkOrderOrigin = dummyWorkOrderOrigin;
	}

	public boolean isPickWithDiff() {
		return pickWithDiff;
	}

	public void setPickWithDiff(boolean pickWithDiff) {
		this.pickWithDiff = pickWithDiff;
	}

	public int getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(int qtyPicked) {
		this.qtyPicked = qtyPicked;
	}

	public boolean isConfirmedCompletely() {
		return confirmedCompletely;
	}

	public void setConfirmedCompletely(boolean confirmedCompletely) {
		this.confirmedCompletely = confirmedCompletely;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * The covariant return lets callers get a PickListLine without casting; the cast throws
	 * ClassCastException if the superclass copy were ever of another class.
	 */
	@Override
	public PickListLine makeCopy() {
		return (PickListLine) super.makeCopy();
	}

}
