/*
 * Holds one line of a packing note: references to product, size, finishing method and invoice,
 * many integer quantity fields, price fields and child lists per delivery scheme. The line points
 * back to its note through packingNote, which PackingNote.addPackingNoteLine sets. The add methods
 * here, in turn, set each delivery scheme entry's back reference to this line before adding it.
 * Standard delivery lines are added without a back reference, and only once each. makeCopy gives
 * the copy its own child lists, and several overloads take int or double inputs and convert them
 * to the stored types.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Line of a packing note: the quantities of one product (size, finishing method) delivered,
 * picked up, replaced or not charged at one distribution point, with the price and discount
 * used to invoice it.
 */
public class PackingNoteLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference set by PackingNote.addPackingNoteLine; setting it here does not add this line
	 * to that note's list.
	 */
	private PackingNote packingNote;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * Invoice header this line is charged on; PackingNote keeps its own invoiceHeaderShortCut,
	 * which this class neither reads nor sets.
	 */
	private InvoiceHeader invoiceHeader;
	private WorkOrderLine mountingOrderLine;
	/**
	 * Separate from the note's own freeOfChargeReason and from reasonCode and adjustmentReason;
	 * nothing here keeps them in step.
	 */
	private ReasonCode freeOfChargeReason;
	private ReasonCode adjustmentReason;
	private String location;
	private String remarkForPackingInstructions;
	private String customCode;
	private String customDesc;
	private String deliverySchemeDesc;
	/**
	 * Starts as a space rather than the char default of zero.
	 */
	private char dbFlag = ' ';
	/**
	 * Plain int code, also held on PackingNote; nothing here copies one to the other.
	 */
	private int origin;
	private int putUpType;
	private int packingSequence;
	/**
	 * Set directly as an int, or rounded from a computed value through the double overload.
	 */
	private int deliveredAmount;
	private int deliveredAmountNoPickup;
	private int deliveredCogQty;
	/**
	 * The quantity counters are plain ints that read 0 until set; none is derived from another in
	 * this class, so any relation between them is kept by callers.
	 */
	private int deliveredExclExcessQty;
	private int toBeDeliveredAmount;
	private int standardAmount;
	private int variationAmount;
	private int actualDelivery;
	private int autoReplacementQty;
	private int replacementQty;
	private int replacementLossQty;
	private int reduceQuantity;
	private int updateRentQty;
	private int bundleQty;
	private int scannedBundles;
	private int heavySoilQty;
	private int cleanLoadQty;
	private int qtySold;
	private int qtyFreeCleanChange;
	private int noChargeActiveSeason;
	private int noChargeFirstIssue;
	private int noChargeFirstIssueCog;
	private int noChargePrevRejected;
	private int noChargePrevShortage;
	private int noChargeGDDeliveryForPool;
	private int noChargeGDDeliveryForPoolCOG;
	private int noDeliveryAmount;
	private int noDeliveryAmountCOG;
	private int normStockLevel;
	/**
	 * Previous delivered and standard quantities are stored values; nothing here reads them back
	 * from an earlier packing note.
	 */
	private int prevDeliveredQty;
	private int prevStandardQty;
	private int stockCountQty;
	/**
	 * Substitute product and size are kept as IDs that read 0 until set, unlike product and
	 * sizeDefinition, which are object references.
	 */
	private long substituteProductID;
	private long substituteSizeID;
	/**
	 * A byte, so only -128 to 127 fit; the class stores it as given and does not apply it to price
	 * or amount.
	 */
	private byte discount;
	/** null while no price is calculated */
	private Double price;
	/** null while no cost of goods price is calculated */
	private Double priceCOG;
	/**
	 * Stored as given; nothing here computes it from price, discount or the quantities.
	 */
	private double amount;
	/**
	 * Stored as given; taxGroupCode is a separate code that this class does not match against it.
	 */
	private double taxPercentage;
	private long creationSystemUserId;
	private Timestamp creationTimestamp;
	/**
	 * These three flags read false until set; this class does not read them itself.
	 */
	private boolean detPlantProductSettings;
	private boolean ignoreVolumeFactorFromTransportArticle;
	private boolean noDepartmentBudget;
	private int extraDelivery;
	/** -999 while no manual amount is given */
	private int manualAmount = -999;
	private int replaceNoDelQty;
	private ReasonCode reasonCode;
	private String reference;
	private String taxGroupCode;
	/**
	 * A line ID kept as a plain long; nothing here resolves it to a PackingNoteLine.
	 */
	private long pnlIdForPACK;
	/**
	 * Starts null, unlike the other lists, and makeCopy does not rebuild it.
	 */
	private ArrayList<PackingNoteLineDetails> packingNoteLineDetails;
	/**
	 * IDs only; setRqaIDS replaces this list, and there is no add method for it here.
	 */
	private ArrayList<Long> rqaIDS = new ArrayList<Long>();
	/**
	 * Has no setter; it is filled through addStandardDeliveryLine, which skips entries already
	 * present.
	 */
	private ArrayList<StandardDeliveryLine> allStandardDeliveryLines = new ArrayList<StandardDeliveryLine>();
	/**
	 * setAllDeliverySchemes may store null here; the add method then starts a new list.
	 */
	private ArrayList<PackingNoteLinePerDelScheme> allDeliverySchemes = new ArrayList<PackingNoteLinePerDelScheme>();
	private ArrayList<PnLinePerDelSchemeNonSee> allDeliverySchemesNonSee = new ArrayList<PnLinePerDelSchemeNonSee>();

	public PackingNoteLine() {
		super();
	}

	public PackingNoteLine(long id) {
		// Only the ID is set; every other field keeps its initial value.
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public WorkOrderLine getMountingOrderLine() {
		return mountingOrderLine;
	}

	public void setMountingOrderLine(WorkOrderLine mountingOrderLine) {
		this.mountingOrderLine = mountingOrderLine;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDesc() {
		return customDesc;
	}

	public void setCustomDesc(String customDesc) {
		this.customDesc = customDesc;
	}

	public String getDeliverySchemeDesc() {
		return deliverySchemeDesc;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc) {
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public int getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public int getDeliveredAmountNoPickup() {
		return deliveredAmountNoPickup;
	}

	public void setDeliveredAmountNoPickup(int deliveredAmountNoPickup) {
		this.deliveredAmountNoPickup = deliveredAmountNoPickup;
	}

	public int getDeliveredCogQty() {
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(int deliveredCogQty) {
		this.deliveredCogQty = deliveredCogQty;
	}

	public int getDeliveredExclExcessQty() {
		return deliveredExclExcessQty;
	}

	public void setDeliveredExclExcessQty(int deliveredExclExcessQty) {
		this.deliveredExclExcessQty = deliveredExclExcessQty;
	}

	public int getToBeDeliveredAmount() {
		return toBeDeliveredAmount;
	}

	public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}

	public int getStandardAmount() {
		return standardAmount;
	}

	public void setStandardAmount(int standardAmount) {
		this.standardAmount = standardAmount;
	}

	public int getVariationAmount() {
		return variationAmount;
	}

	public void setVariationAmount(int variationAmount) {
		this.variationAmount = variationAmount;
	}

	public int getActualDelivery() {
		return actualDelivery;
	}

	public void setActualDelivery(int actualDelivery) {
		this.actualDelivery = actualDelivery;
	}

	public int getAutoReplacementQty() {
		return autoReplacementQty;
	}

	public void setAutoReplacementQty(int autoReplacementQty) {
		this.autoReplacementQty = autoReplacementQty;
	}

	public int getReplacementQty() {
		return replacementQty;
	}

	public void setReplacementQty(int replacementQty) {
		this.replacementQty = replacementQty;
	}

	public int getReplacementLossQty() {
		return replacementLossQty;
	}

	public void setReplacementLossQty(int replacementLossQty) {
		this.replacementLossQty = replacementLossQty;
	}

	public int getReduceQuantity() {
		return reduceQuantity;
	}

	public void setReduceQuantity(int reduceQuantity) {
		this.reduceQuantity = reduceQuantity;
	}

	public int getUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(int updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public int getBundleQty() {
		return bundleQty;
	}

	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}

	public int getScannedBundles() {
		return scannedBundles;
	}

	public void setScannedBundles(int scannedBundles) {
		this.scannedBundles = scannedBundles;
	}

	public int getHeavySoilQty() {
		return heavySoilQty;
	}

	public void setHeavySoilQty(int heavySoilQty) {
		this.heavySoilQty = heavySoilQty;
	}

	public int getCleanLoadQty() {
		return cleanLoadQty;
	}

	public void setCleanLoadQty(int cleanLoadQty) {
		this.cleanLoadQty = cleanLoadQty;
	}

	public int getQtySold() {
		return qtySold;
	}

	public void setQtySold(int qtySold) {
		this.qtySold = qtySold;
	}

	public int getQtyFreeCleanChange() {
		return qtyFreeCleanChange;
	}

	public void setQtyFreeCleanChange(int qtyFreeCleanChange) {
		this.qtyFreeCleanChange = qtyFreeCleanChange;
	}

	public int getNoChargeActiveSeason() {
		return noChargeActiveSeason;
	}

	public void setNoChargeActiveSeason(int noChargeActiveSeason) {
		this.noChargeActiveSeason = noChargeActiveSeason;
	}

	public int getNoChargeFirstIssue() {
		return noChargeFirstIssue;
	}

	public void setNoChargeFirstIssue(int noChargeFirstIssue) {
		this.noChargeFirstIssue = noChargeFirstIssue;
	}

	public int getNoChargeFirstIssueCog() {
		return noChargeFirstIssueCog;
	}

	public void setNoChargeFirstIssueCog(int noChargeFirstIssueCog) {
		this.noChargeFirstIssueCog = noChargeFirstIssueCog;
	}

	public int getNoChargePrevRejected() {
		return noChargePrevRejected;
	}

	public void setNoChargePrevRejected(int noChargePrevRejected) {
		this.noChargePrevRejected = noChargePrevRejected;
	}

	public int getNoChargePrevShortage() {
		return noChargePrevShortage;
	}

	public void setNoChargePrevShortage(int noChargePrevShortage) {
		this.noChargePrevShortage = noChargePrevShortage;
	}

	public int getNoChargeGDDeliveryForPool() {
		return noChargeGDDeliveryForPool;
	}

	public void setNoChargeGDDeliveryForPool(int noChargeGDDeliveryForPool) {
		this.noChargeGDDeliveryForPool = noChargeGDDeliveryForPool;
	}

	public int getNoChargeGDDeliveryForPoolCOG() {
		return noChargeGDDeliveryForPoolCOG;
	}

	public void setNoChargeGDDeliveryForPoolCOG(int noChargeGDDeliveryForPoolCOG) {
		this.noChargeGDDeliveryForPoolCOG = noChargeGDDeliveryForPoolCOG;
	}

	public int getNoDeliveryAmount() {
		return noDeliveryAmount;
	}

	public void setNoDeliveryAmount(int noDeliveryAmount) {
		this.noDeliveryAmount = noDeliveryAmount;
	}

	public int getNoDeliveryAmountCOG() {
		return noDeliveryAmountCOG;
	}

	public void setNoDeliveryAmountCOG(int noDeliveryAmountCOG) {
		this.noDeliveryAmountCOG = noDeliveryAmountCOG;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public int getPrevDeliveredQty() {
		return prevDeliveredQty;
	}

	public void setPrevDeliveredQty(int prevDeliveredQty) {
		this.prevDeliveredQty = prevDeliveredQty;
	}

	public int getPrevStandardQty() {
		return prevStandardQty;
	}

	public void setPrevStandardQty(int prevStandardQty) {
		this.prevStandardQty = prevStandardQty;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public long getSubstituteProductID() {
		return substituteProductID;
	}

	public void setSubstituteProductID(long substituteProductID) {
		this.substituteProductID = substituteProductID;
	}

	public long getSubstituteSizeID() {
		return substituteSizeID;
	}

	public void setSubstituteSizeID(long substituteSizeID) {
		this.substituteSizeID = substituteSizeID;
	}

	public byte getDiscount() {
		return discount;
	}

	public void setDiscount(byte discount) {
		this.discount = discount;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getPriceCOG() {
		return priceCOG;
	}

	public void setPriceCOG(Double priceCOG) {
		this.priceCOG = priceCOG;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTaxPercentage() {
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage) {
		this.taxPercentage = taxPercentage;
	}

	public long getCreationSystemUserId() {
		return creationSystemUserId;
	}

	public void setCreationSystemUserId(long creationSystemUserId) {
		this.creationSystemUserId = creationSystemUserId;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public boolean isDetPlantProductSettings() {
		return detPlantProductSettings;
	}

	public void setDetPlantProductSettings(boolean detPlantProductSettings) {
		this.detPlantProductSettings = detPlantProductSettings;
	}

	public boolean isIgnoreVolumeFactorFromTransportArticle() {
		return ignoreVolumeFactorFromTransportArticle;
	}

	public void setIgnoreVolumeFactorFromTransportArticle(boolean ignoreVolumeFactorFromTransportArticle) {
		this.ignoreVolumeFactorFromTransportArticle = ignoreVolumeFactorFromTransportArticle;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public int getExtraDelivery() {
		return extraDelivery;
	}

	public void setExtraDelivery(int extraDelivery) {
		this.extraDelivery = extraDelivery;
	}

	public int getManualAmount() {
		// Callers must test for -999 before using the value as a quantity.
		return manualAmount;
	}

	public void setManualAmount(int manualAmount) {
		this.manualAmount = manualAmount;
	}

	public int getReplaceNoDelQty() {
		return replaceNoDelQty;
	}

	public void setReplaceNoDelQty(int replaceNoDelQty) {
		this.replaceNoDelQty = replaceNoDelQty;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public long getPnlIdForPACK() {
		return pnlIdForPACK;
	}

	public void setPnlIdForPACK(long pnlIdForPACK) {
		this.pnlIdForPACK = pnlIdForPACK;
	}

	public ArrayList<PackingNoteLineDetails> getPackingNoteLineDetails() {
		// May return null, since the list starts null and the setter stores whatever it is given.
		return packingNoteLineDetails;
	}

	public void setPackingNoteLineDetails(ArrayList<PackingNoteLineDetails> packingNoteLineDetails) {
		// Stores the list as given, null included, without copying.
		this.packingNoteLineDetails = packingNoteLineDetails;
	}

	public ArrayList<Long> getRqaIDS() {
		// Returns the live list; IDs added through it change this line.
		return rqaIDS;
	}

	public ArrayList<StandardDeliveryLine> getAllStandardDeliveryLines() {
		// Returns the live list; entries added through it skip the duplicate check of
		// addStandardDeliveryLine.
		return allStandardDeliveryLines;
	}

	public ArrayList<PackingNoteLinePerDelScheme> getAllDeliverySchemes() {
		// Returns the live list, which may be null after setAllDeliverySchemes(null).
		return allDeliverySchemes;
	}

	public void setAllDeliverySchemes(ArrayList<PackingNoteLinePerDelScheme> allDeliverySchemes) {
		this.allDeliverySchemes = allDeliverySchemes;
	}

	public ArrayList<PnLinePerDelSchemeNonSee> getAllDeliverySchemesNonSee() {
		return allDeliverySchemesNonSee;
	}

	public void setAllDeliverySchemesNonSee(ArrayList<PnLinePerDelSchemeNonSee> allDeliverySchemesNonSee) {
		// Stores the list as given, null included; the add method recreates a list when it finds
		// null.
		this.allDeliverySchemesNonSee = allDeliverySchemesNonSee;
	}

	public void setID(int id) {
		// The cast to long is needed: without it the call would pick this int overload again and
		// recurse until the stack overflows.
		setID((long) id);
	}

	/**
	 * Sets the delivered amount from a computed quantity (for example pack contents times the
	 * delivered packs), rounded to whole items.
	 */
	public void setDeliveredAmount(double deliveredAmount) {
		// Math.round rounds half up and returns a long, which is then narrowed to int: 2.5 gives
		// 3, 2.4 gives 2 and -2.5 gives -2; results beyond the int range do not survive the cast.
		this.deliveredAmount = (int) Math.round(deliveredAmount);
	}

	public void setPrice(double price) {
		// Boxes the value, so this overload can never clear the price; pass null to the Double
		// overload for that. A null literal picks the Double overload, because a primitive cannot
		// take null.
		this.price = Double.valueOf(price);
	}

	public void setPriceCOG(double priceCOG) {
		// Boxes the value as setPrice(double) does; use the Double overload to reset the cost of
		// goods price to null.
		this.priceCOG = Double.valueOf(priceCOG);
	}

	/**
	 * Adds the delivered quantity per delivery scheme of this line.
	 */
	public void addPackingNoteLinePerDeliveryScheme(PackingNoteLinePerDelScheme perDeliveryScheme) {
		if (perDeliveryScheme == null) {
			return;
		}
		// Covers a list left null by setAllDeliverySchemes(null).
		if (allDeliverySchemes == null) {
			allDeliverySchemes = new ArrayList<PackingNoteLinePerDelScheme>();
		}
		// The entry's back reference is set before it is added. There is no duplicate check, so
		// adding the same entry twice lists it twice, and the second call sets the same back
		// reference again.
		perDeliveryScheme.setPackingNoteLine(this);
		allDeliverySchemes.add(perDeliveryScheme);
	}

	/**
	 * Uses the given list of rental quantity adjustment IDs; null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setRqaIDS(ArrayList rqaIDS) {
		// The list object is kept, not copied, so later changes through the caller's reference
		// show in this line.
		this.rqaIDS = rqaIDS != null ? (ArrayList<Long>) rqaIDS : new ArrayList<Long>();
	}

	/**
	 * Adds the delivered quantity per delivery scheme of the non-see distribution of this line.
	 */
	public void addPnLinePerDelSchemeNonSee(PnLinePerDelSchemeNonSee perDeliveryScheme) {
		if (perDeliveryScheme == null) {
			return;
		}
		// Covers a list left null by setAllDeliverySchemesNonSee(null).
		if (allDeliverySchemesNonSee == null) {
			allDeliverySchemesNonSee = new ArrayList<PnLinePerDelSchemeNonSee>();
		}
		// Same order as addPackingNoteLinePerDeliveryScheme: back reference first, then the add,
		// with no duplicate check.
		perDeliveryScheme.setPackingNoteLine(this);
		allDeliverySchemesNonSee.add(perDeliveryScheme);
	}

	/**
	 * Adds a standard delivery line whose amounts were taken into this line.
	 */
	public void addStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		if (standardDeliveryLine == null) {
			return;
		}
		if (allStandardDeliveryLines == null) {
			allStandardDeliveryLines = new ArrayList<StandardDeliveryLine>();
		}
		// Duplicates are judged by StandardDeliveryLine's equals, so the same line added twice is
		// kept once; the scan is linear in the list size. Unlike the delivery scheme add methods,
		// this one sets no back reference.
		if (!allStandardDeliveryLines.contains(standardDeliveryLine)) {
			allStandardDeliveryLines.add(standardDeliveryLine);
		}
	}

	/**
	 * Copy of this line with its own lists of delivery scheme quantities (the elements are shared).
	 */
	@Override
	public PackingNoteLine makeCopy() {
		// The cast requires super.makeCopy to return a PackingNoteLine when called on a
		// PackingNoteLine.
		PackingNoteLine copy = (PackingNoteLine) super.makeCopy();
		// Each child list becomes a fresh ArrayList, with null turned into empty, so adding or
		// removing entries on the copy leaves the original's lists alone.
		copy.allDeliverySchemes = allDeliverySchemes != null
				? new ArrayList<PackingNoteLinePerDelScheme>(allDeliverySchemes) : new ArrayList<PackingNoteLinePerDelScheme>();
		copy.allDeliverySchemesNonSee = allDeliverySchemesNonSee != null
				? new ArrayList<PnLinePerDelSchemeNonSee>(allDeliverySchemesNonSee) : new ArrayList<PnLinePerDelSchemeNonSee>();
		// Entries in the copied scheme lists keep their back reference to the original line,
		// because setPackingNoteLine is not called on them here; packingNoteLineDetails is not
		// touched by this method.
		copy.rqaIDS = rqaIDS != null ? new ArrayList<Long>(rqaIDS) : new ArrayList<Long>();
		copy.allStandardDeliveryLines = allStandardDeliveryLines != null
				? new ArrayList<StandardDeliveryLine>(allStandardDeliveryLines) : new ArrayList<StandardDeliveryLine>();
		return copy;
	}
}
