/*
 * Holds the data of one place in a stockroom: its codes, the stockroom it belongs to, capacity and
 * stock figures, flags for its role and a list of products. Every value is a plain field read and
 * written through a paired getter and setter, with no checks and no values derived from one
 * another. The ID constructor leaves every field of this class at its default, giving an object
 * that only names a location by its ID until its data is loaded.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * Stock room location of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockRoomLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String rowCode;
	private String locationCode;
	private String areaCode;
	private StockRoom stockRoom;
	/**
	 * A float, while quantity is a long; this class keeps the two apart and never syncs one from
	 * the other.
	 */
	private float noOfItemsStocked;
	private int volume;
	private String uniqueID;
	private boolean overflowLocation;
	private int priority;
	private int pickingSequence;
	private boolean makeEmpty;
	/**
	 * A java.sql.Date, so it carries a day without a time of day.
	 */
	private Date dateLastInvCheck;
	private String cycleCountGroup;
	private byte exportToStorageSystem;
	private boolean standardCheckinLocation;
	private boolean standardPrewashLocation;
	private boolean standardWMSOverflowLocation;
	private LocationType locationType;
	private boolean standardLocation;
	/**
	 * Set only from outside: it is not worked out from quantity or noOfItemsStocked, and it is
	 * independent of makeEmpty.
	 */
	private boolean empty;
	/**
	 * Both this value and howManyItemsWouldFit are stored as given; nothing here computes them
	 * from volume.
	 */
	private long emptyVolumeAvailable;
	private long howManyItemsWouldFit;
	private String productCodeToDisplay;
	private long quantity;
	/**
	 * Starts as an empty raw list, not null, so a new location lists no products; setAllProducts
	 * can still replace it with null.
	 */
	private ArrayList allProducts = new ArrayList();

	public StockRoomLocation() {
		super();
	}

	/**
	 * The stock service builds a location this way, by ID alone, to link a new stock quantity row
	 * to the location.
	 */
	public StockRoomLocation(long id) {
		super(id);
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public float getNoOfItemsStocked() {
		return noOfItemsStocked;
	}

	public void setNoOfItemsStocked(float noOfItemsStocked) {
		this.noOfItemsStocked = noOfItemsStocked;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public boolean isOverflowLocation() {
		return overflowLocation;
	}

	public void setOverflowLocation(boolean overflowLocation) {
		this.overflowLocation = overflowLocation;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPickingSequence() {
		return pickingSequence;
	}

	public void setPickingSequence(int pickingSequence) {
		this.pickingSequence = pickingSequence;
	}

	public boolean isMakeEmpty() {
		return makeEmpty;
	}

	public void setMakeEmpty(boolean makeEmpty) {
		this.makeEmpty = makeEmpty;
	}

	public Date getDateLastInvCheck() {
		return dateLastInvCheck;
	}

	public void setDateLastInvCheck(Date dateLastInvCheck) {
		this.dateLastInvCheck = dateLastInvCheck;
	}

	public String getCycleCountGroup() {
		return cycleCountGroup;
	}

	public void setCycleCountGroup(String cycleCountGroup) {
		this.cycleCountGroup = cycleCountGroup;
	}

	public byte getExportToStorageSystem() {
		return exportToStorageSystem;
	}

	public void setExportToStorageSystem(byte exportToStorageSystem) {
		this.exportToStorageSystem = exportToStorageSystem;
	}

	public boolean isStandardCheckinLocation() {
		return standardCheckinLocation;
	}

	public void setStandardCheckinLocation(boolean standardCheckinLocation) {
		this.standardCheckinLocation = standardCheckinLocation;
	}

	public boolean isStandardPrewashLocation() {
		return standardPrewashLocation;
	}

	public void setStandardPrewashLocation(boolean standardPrewashLocation) {
		this.standardPrewashLocation = standardPrewashLocation;
	}

	public boolean isStandardWMSOverflowLocation() {
		return standardWMSOverflowLocation;
	}

	public void setStandardWMSOverflowLocation(boolean standardWMSOverflowLocation) {
		this.standardWMSOverflowLocation = standardWMSOverflowLocation;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public boolean isStandardLocation() {
		return standardLocation;
	}

	public void setStandardLocation(boolean standardLocation) {
		this.standardLocation = standardLocation;
	}

	/**
	 * Returns the stored flag without looking at any stock figure.
	 */
	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public long getEmptyVolumeAvailable() {
		return emptyVolumeAvailable;
	}

	public void setEmptyVolumeAvailable(long emptyVolumeAvailable) {
		this.emptyVolumeAvailable = emptyVolumeAvailable;
	}

	public long getHowManyItemsWouldFit() {
		return howManyItemsWouldFit;
	}

	public void setHowManyItemsWouldFit(long howManyItemsWouldFit) {
		this.howManyItemsWouldFit = howManyItemsWouldFit;
	}

	public String getProductCodeToDisplay() {
		return productCodeToDisplay;
	}

	public void setProductCodeToDisplay(String productCodeToDisplay) {
		this.productCodeToDisplay = productCodeToDisplay;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	/**
	 * Returns the list held by this object, not a copy, so a caller that adds or removes entries
	 * changes this location's products.
	 */
	public ArrayList getAllProducts() {
		return allProducts;
	}

	/**
	 * Replaces the list reference; later changes to the passed list show here too.
	 */
	public void setAllProducts(ArrayList allProducts) {
		this.allProducts = allProducts;
	}

}
