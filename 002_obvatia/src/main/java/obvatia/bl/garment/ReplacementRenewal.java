/*
 * Pairs the current product, size and finishing method of a wearer's inventory entry with a set of
 * destination ("dest") values. The destination values cover product, size, finishing method,
 * dates, price, inventory limits, emblem template, special grade, dispense credit and season. Most
 * members are plain get/set pairs. The exceptions are a three-slot array of destination
 * modifications, reached only through 1-based position methods, and a list of unique item IDs that
 * addUniqueID keeps free of duplicates. Both collections are created empty with each object. The
 * list and allPrices are handed out and taken in by reference, so a caller that changes them
 * changes this object.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Replacement renewal of the garment module, with the values its persistence delegate loads and stores.
 */
public class ReplacementRenewal extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Modifications of the destination inventory by position (1 to 3).
	 */
	private WearerInventoryModification[] destModifications = new WearerInventoryModification[3];
	/**
	 * IDs of the unique items to replace.
	 */
	private ArrayList<Long> uniqueIDs = new ArrayList<Long>();
	private Date startDate;
	/**
	 * A raw id held on its own, not an object reference like the other links.
	 */
	private long wearerInventoryId;
	private WearerEmployment wearerEmployment;
	private Product product;
	private SizeDefinition size;
	private Product destProduct;
	private SizeDefinition destSize;
	private FinishingMethod destFinishingMethod;
	private Date destStartDate;
	private Date destEndDate;
	private WearerInvPrice destPrice;
	/**
	 * A raw ArrayList without an element type, so readers get no compile-time type for its
	 * entries. It starts empty, but setAllPrices can replace it with any list, null included.
	 */
	private ArrayList allPrices = new ArrayList();
	private int destMaxInventory;
	private int destChangesPerWeek;
	private EmblemTemplate destEmblemTemplate;
	/**
	 * A short, so values above 32767 cannot be held.
	 */
	private short employmentNr;
	private QualityGrade destSpecialGrade;
	private int destDispenseCredit;
	private Season destSeason;
	private FinishingMethod finishingMethod;

	public ReplacementRenewal() {
		super();
	}

	public ReplacementRenewal(long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getWearerInventoryId() {
		return wearerInventoryId;
	}

	public void setWearerInventoryId(long wearerInventoryId) {
		this.wearerInventoryId = wearerInventoryId;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public Product getDestProduct() {
		return destProduct;
	}

	public void setDestProduct(Product destProduct) {
		this.destProduct = destProduct;
	}

	public SizeDefinition getDestSize() {
		return destSize;
	}

	public void setDestSize(SizeDefinition destSize) {
		this.destSize = destSize;
	}

	public FinishingMethod getDestFinishingMethod() {
		return destFinishingMethod;
	}

	public void setDestFinishingMethod(FinishingMethod destFinishingMethod) {
		this.destFinishingMethod = destFinishingMethod;
	}

	public Date getDestStartDate() {
		return destStartDate;
	}

	public void setDestStartDate(Date destStartDate) {
		this.destStartDate = destStartDate;
	}

	public Date getDestEndDate() {
		return destEndDate;
	}

	public void setDestEndDate(Date destEndDate) {
		this.destEndDate = destEndDate;
	}

	public WearerInvPrice getDestPrice() {
		return destPrice;
	}

	public void setDestPrice(WearerInvPrice destPrice) {
		this.destPrice = destPrice;
	}

	public ArrayList getAllPrices() {
		return allPrices;
	}

	/**
	 * Replaces the list object itself rather than copying its entries.
	 */
	public void setAllPrices(ArrayList allPrices) {
		this.allPrices = allPrices;
	}

	public int getDestMaxInventory() {
		return destMaxInventory;
	}

	public void setDestMaxInventory(int destMaxInventory) {
		this.destMaxInventory = destMaxInventory;
	}

	public int getDestChangesPerWeek() {
		return destChangesPerWeek;
	}

	public void setDestChangesPerWeek(int destChangesPerWeek) {
		this.destChangesPerWeek = destChangesPerWeek;
	}

	public EmblemTemplate getDestEmblemTemplate() {
		return destEmblemTemplate;
	}

	public void setDestEmblemTemplate(EmblemTemplate destEmblemTemplate) {
		this.destEmblemTemplate = destEmblemTemplate;
	}

	public short getEmploymentNr() {
		return employmentNr;
	}

	public void setEmploymentNr(short employmentNr) {
		this.employmentNr = employmentNr;
	}

	public QualityGrade getDestSpecialGrade() {
		return destSpecialGrade;
	}

	public void setDestSpecialGrade(QualityGrade destSpecialGrade) {
		this.destSpecialGrade = destSpecialGrade;
	}

	public int getDestDispenseCredit() {
		return destDispenseCredit;
	}

	public void setDestDispenseCredit(int destDispenseCredit) {
		this.destDispenseCredit = destDispenseCredit;
	}

	public Season getDestSeason() {
		return destSeason;
	}

	public void setDestSeason(Season destSeason) {
		this.destSeason = destSeason;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	/**
	 * Sets the destination modification at the given position (1 to 3); positions outside that
	 * range are ignored.
	 */
	public void setDestModification(int position, WearerInventoryModification modification) {
		// Bounding by destModifications.length ties the check to the array size. Position 0 or 4
		// does nothing, while position 3 writes slot 2. A null modification clears the slot.
		if (position >= 1 && position <= destModifications.length) {
			destModifications[position - 1] = modification;
		}
	}

	/**
	 * Destination modification at the given position (1 to 3), null when not set.
	 */
	public WearerInventoryModification getDestModification(int position) {
		// Same bounds as the setter. A null result comes both from an empty slot and from an
		// out-of-range position, so callers cannot tell the two apart.
		if (position >= 1 && position <= destModifications.length) {
			return destModifications[position - 1];
		}
		return null;
	}

	/**
	 * Adds a unique item to replace; an item already in the list is not added twice.
	 */
	public void addUniqueID(long uniqueItemID) {
		// The long is boxed to Long, and contains compares with equals, so equal values match even
		// as distinct objects. Adding 7 twice leaves a single 7. Each call scans the whole list.
		if (!uniqueIDs.contains(uniqueItemID)) {
			uniqueIDs.add(uniqueItemID);
		}
	}

	public ArrayList<Long> getUniqueIDs() {
		// Returns the live list; anything added through it skips the duplicate check in
		// addUniqueID.
		return uniqueIDs;
	}

}
