/*
 * Tracks stock for one quality grade of a stock definition: ordered quantities with and without
 * direct issue, unique, non-unique and unique-with-modification reserved quantities, running sums,
 * stock on hand and a first location. Most members are plain accessors;
 * fromDTOStockReservationPerGrade is the one method with logic, filling this object from a summary
 * DTO. That method sets the id, links, grade switch and quantity fields, but not qtyOnStock,
 * locationID or firstLocation, which keep whatever was set before.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock reservation per grade of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockReservationPerGrade extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long qtyUniqueOrdered;
	private long qtyUniqueOrderedDirectIssue;
	private long qtyNonUniqueOrdered;
	private long qtyNonUniqueOrderedDirectIssue;
	private long qtyUniqueReserved;
	private long qtyNonUniqueReserved;
	private long qtyUniqueWithModifReserved;
	private long qtyNonUnique;
	private StockDefinitionPerItem stockDefinitionPerItem;
	private QualityGrade qualityGrade;
	private long sumQtyUnique;
	private long sumQtyNonUnique;
	/**
	 * An int while the other quantities are long; assigning one of those sums to it needs an
	 * explicit cast, which drops the high bits on overflow.
	 */
	private int qtyOnStock;
	/**
	 * Held as a bare id next to firstLocation; nothing here keeps the two matched.
	 */
	private long locationID;
	private StockRoomLocation firstLocation;

	public StockReservationPerGrade() {
		super();
	}

	public StockReservationPerGrade(long id) {
		super(id);
	}

	public long getQtyUniqueOrdered() {
		return qtyUniqueOrdered;
	}

	public void setQtyUniqueOrdered(long qtyUniqueOrdered) {
		this.qtyUniqueOrdered = qtyUniqueOrdered;
	}

	public long getQtyUniqueOrderedDirectIssue() {
		return qtyUniqueOrderedDirectIssue;
	}

	public void setQtyUniqueOrderedDirectIssue(long qtyUniqueOrderedDirectIssue) {
		this.qtyUniqueOrderedDirectIssue = qtyUniqueOrderedDirectIssue;
	}

	public long getQtyNonUniqueOrdered() {
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(long qtyNonUniqueOrdered) {
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public long getQtyNonUniqueOrderedDirectIssue() {
		return qtyNonUniqueOrderedDirectIssue;
	}

	public void setQtyNonUniqueOrderedDirectIssue(long qtyNonUniqueOrderedDirectIssue) {
		this.qtyNonUniqueOrderedDirectIssue = qtyNonUniqueOrderedDirectIssue;
	}

	public long getQtyUniqueReserved() {
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(long qtyUniqueReserved) {
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public long getQtyNonUniqueReserved() {
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(long qtyNonUniqueReserved) {
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public long getQtyUniqueWithModifReserved() {
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(long qtyUniqueWithModifReserved) {
		this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
	}

	public long getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public long getSumQtyUnique() {
		return sumQtyUnique;
	}

	public void setSumQtyUnique(long sumQtyUnique) {
		this.sumQtyUnique = sumQtyUnique;
	}

	public long getSumQtyNonUnique() {
		return sumQtyNonUnique;
	}

	public void setSumQtyNonUnique(long sumQtyNonUnique) {
		this.sumQtyNonUnique = sumQtyNonUnique;
	}

	public int getQtyOnStock() {
		return qtyOnStock;
	}

	public void setQtyOnStock(int qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}

	public long getLocationID() {
		return locationID;
	}

	public void setLocationID(long locationID) {
		this.locationID = locationID;
	}

	public StockRoomLocation getFirstLocation() {
		return firstLocation;
	}

	public void setFirstLocation(StockRoomLocation firstLocation) {
		this.firstLocation = firstLocation;
	}

	/**
	 * Copies the reservation, its stock definition and grade (with its new-garment switch) and the
	 * reserved, ordered and stock quantities of the summary row into this object.
	 */
	public void fromDTOStockReservationPerGrade(DTOStockReservationPerGrade dto) {
		// A null DTO leaves every field unchanged rather than clearing them.
		if (dto == null) {
			return;
		}
		// Takes the id first; the links below are then rebuilt from ids only.
		setID(dto.getID());
		// A fresh StockDefinitionPerItem built from the id alone replaces any earlier one, so its
		// product, stock room and other references are null and its lists empty, e.g. getProduct()
		// on it returns null.
		stockDefinitionPerItem = new StockDefinitionPerItem(dto.getStockDefinitionPerItemID());
		// The grade is likewise a new object carrying only its id plus the new-garment switch set
		// on the next line.
		qualityGrade = new QualityGrade(dto.getQualityGradeID());
		qualityGrade.setNewGarment(dto.isNewGarment());
		// The reserved and ordered quantities are copied one to one with no arithmetic; a DTO
		// qtyUniqueReserved of 4 becomes 4 here.
		qtyUniqueReserved = dto.getQtyUniqueReserved();
		qtyNonUniqueReserved = dto.getQtyNonUniqueReserved();
		qtyUniqueWithModifReserved = dto.getQtyUniqueWithModifReserved();
		qtyNonUnique = dto.getQtyNonUnique();
		qtyUniqueOrdered = dto.getQtyUniqueOrdered();
		qtyNonUniqueOrdered = dto.getQtyNonUniqueOrdered();
		qtyUniqueOrderedDirectIssue = dto.getQtyUniqueOrderedDirectIssue();
		qtyNonUniqueOrderedDirectIssue = dto.getQtyNonUniqueOrderedDirectIssue();
		// The sums come straight from the DTO and are not recomputed from the quantities above.
		sumQtyUnique = dto.getSumQtyUnique();
		sumQtyNonUnique = dto.getSumQtyNonUnique();
	}

}
