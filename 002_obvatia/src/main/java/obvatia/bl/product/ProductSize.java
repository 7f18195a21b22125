/*
 * Holds the per-product data of one size. It inherits the code, dimensions and descriptions of
 * SizeDefinition and adds stock room, billing, supplier, weight, packing and cart settings. Every
 * member is a plain field with a getter and setter, so the object enforces no rules of its own:
 * callers fill it and read it back. Reference fields stay null, and numeric and boolean fields
 * stay at zero or false, until a setter runs.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;
import obvatia.bl.garment.StockRoom;

import java.util.ArrayList;

/**
 * A size defined for one product; its ID is the ID of the size definition, and the sizes of a product are ordered by sequence number.
 */
public class ProductSize extends SizeDefinition implements IPOSequence {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * This list is declared without an element type, unlike allSuppliersToDisplay, which is
	 * declared to hold SupplierProduct. Both getters hand out the stored list itself, so a
	 * caller's additions or removals change this object.
	 */
	private ArrayList allSuppliers;
	private ArrayList<SupplierProduct> allSuppliersToDisplay;
	/**
	 * Holds the char zero value until setDbFlag is called; this class does not read or interpret
	 * the flag.
	 */
	private char dbFlag;
	private StockRoom defaultStockRoom;
	private int executedBy;
	private boolean fixedStockRoom;
	private String legacyCode;
	/**
	 * Declared long here but int in ProductSizeTransportArticle, so copying a value from this
	 * field into that one needs a narrowing cast.
	 */
	private long maxCartQty;
	/**
	 * Kept apart from the sizeBillingGroup inherited from SizeDefinition; setting one leaves the
	 * other unchanged.
	 */
	private SizeBillingGroup mySizeBillingGroup;
	private long packingAmount;
	private Product product;
	private ProvisionGroup provisionGroup;
	/**
	 * A short holds only -32768 to 32767, so an int value must be cast and larger values wrap:
	 * (short) 40000 gives -25536.
	 */
	private short sequenceNumber;
	private SizeGroupingCode sizeGroupingCode;
	private String sortAddress;
	private boolean specialSize;
	private double squareMeters;
	private boolean standardLength;
	private double theoreticalWeight;

	public ProductSize() {
		super();
	}

	public ProductSize(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	/**
	 * Stores the reference as given; passing null removes the link to the product.
	 */
	public void setProduct(Product product) {
		this.product = product;
	}

	public boolean isSpecialSize() {
		return specialSize;
	}

	public void setSpecialSize(boolean specialSize) {
		this.specialSize = specialSize;
	}

	public long getPackingAmount() {
		return packingAmount;
	}

	public void setPackingAmount(long packingAmount) {
		this.packingAmount = packingAmount;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public ProvisionGroup getProvisionGroup() {
		return provisionGroup;
	}

	public void setProvisionGroup(ProvisionGroup provisionGroup) {
		this.provisionGroup = provisionGroup;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public double getSquareMeters() {
		return squareMeters;
	}

	public void setSquareMeters(double squareMeters) {
		this.squareMeters = squareMeters;
	}

	public long getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(long maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public SizeBillingGroup getMySizeBillingGroup() {
		return mySizeBillingGroup;
	}

	public void setMySizeBillingGroup(SizeBillingGroup mySizeBillingGroup) {
		this.mySizeBillingGroup = mySizeBillingGroup;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public SizeGroupingCode getSizeGroupingCode() {
		return sizeGroupingCode;
	}

	public void setSizeGroupingCode(SizeGroupingCode sizeGroupingCode) {
		this.sizeGroupingCode = sizeGroupingCode;
	}

	public boolean isStandardLength() {
		return standardLength;
	}

	public void setStandardLength(boolean standardLength) {
		this.standardLength = standardLength;
	}

	public ArrayList<SupplierProduct> getAllSuppliersToDisplay() {
		return allSuppliersToDisplay;
	}

	public void setAllSuppliersToDisplay(ArrayList<SupplierProduct> allSuppliersToDisplay) {
		this.allSuppliersToDisplay = allSuppliersToDisplay;
	}

	public ArrayList getAllSuppliers() {
		return allSuppliers;
	}

	public void setAllSuppliers(ArrayList allSuppliers) {
		this.allSuppliers = allSuppliers;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
