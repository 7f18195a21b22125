/*
 * Ties a wearer employment to a product, size definition, finishing method and emblem template,
 * with quantity counters, date ranges, loss maps, an actual price and contract purchase order
 * references. Apart from plain accessors, the only behaviour is fillDefaultValues, which prepares
 * a fresh line, the dbFlag accessors declared by its supertypes, and makeCopy. Collections start
 * empty rather than null, but their setters accept any reference, null included. Every setter
 * stores its argument without checks, so ranges and consistency between related fields are up to
 * callers.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Wearer inventory of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerInventory extends PersistentObject implements IPOChild {

	/**
	 * Fixed at 1, so serialized instances stay readable only while field changes remain
	 * serialization-compatible; a changed value makes earlier serialized forms fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Start and end of a temporary rent stop; both are null until set, and nothing here checks
	 * that the start comes before the end.
	 */
	private Date temporaryRentStopStartDate;
	private Date temporaryRentStopEndDate;
	private int issuedQuit;
	private int circInventory;
	/**
	 * The field and its accessors are spelled freeOfChargerQty, getFreeOfChargerQty and
	 * setFreeOfChargerQty, so callers must use that spelling.
	 */
	private int freeOfChargerQty;
	private WearerEmployment wearerEmployment;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Zeroed by fillDefaultValues together with changesPerWeek; oldMaxInventory and
	 * oldChangesPerWeek are separate fields that nothing here updates when these two change.
	 */
	private int maxInventory;
	private int maxFreeOfCharge;
	private int changesPerWeek;
	private int returnedQty;
	/**
	 * Active period of the line; both ends are null after construction until fillDefaultValues or
	 * a setter fills them, and no ordering between them is enforced.
	 */
	private Date dateActive;
	private EmblemTemplate emblemTemplate;
	private Date dateInActive;
	private int qtyToBeReturnedDecreaseMax;
	private int qtyToBeReturnedReplacement;
	private Date lossChargeDate;
	/**
	 * Typed InvoiceLineProduct, while dummyLossChargeInvoiceLine below has the wider InvoiceLine
	 * type; the two are stored separately and neither setter touches the other.
	 */
	private InvoiceLineProduct lossChargeInvoiceLine;
	private boolean personalizedGarment;
	/**
	 * A String paired by name with the boolean store_replStillToBeCharged; setting one never
	 * changes the other, so any rule linking them is kept by callers.
	 */
	private String replStillToBeCharged;
	private int deliveredQtyPerInventory;
	private int lossChargedQty;
	private int circInvCOG;
	private int decreaseInventory;
	private Date dummyFlagDecreaseStartDate;
	private Date dummyFlagStartDate;
	/**
	 * Four maps with Double keys and Integer values, each created empty so a fresh object can be
	 * read without a null check. Keys match by Double.equals, so 0.1 + 0.2 and 0.3 are different
	 * keys, and so are 0.0 and -0.0. The getters hand out the live map, so a caller's put changes
	 * this object.
	 */
	private HashMap<Double, Integer> hashLossInactiveWearer = new HashMap<Double, Integer>();
	private HashMap<Double, Integer> hashLossReplacement = new HashMap<Double, Integer>();
	private HashMap<Double, Integer> hashLossDecreaseInv = new HashMap<Double, Integer>();
	private HashMap<Double, Integer> hashLossInactivePLPC = new HashMap<Double, Integer>();
	private int oldMaxInventory;
	private int oldChangesPerWeek;
	private boolean store_replStillToBeCharged;
	/**
	 * Stored as short, so even a literal such as 1 passed to setSwingSuitStatus needs a cast,
	 * because method calls do not narrow int constants.
	 */
	private short swingSuitStatus;
	/**
	 * Declared as the IPOPrice interface, so any implementation can be stored here, a
	 * WearerInvPrice for example.
	 */
	private IPOPrice actualPrice;
	/**
	 * Line and order are held separately; setting the line neither sets nor checks
	 * contractPurchaseOrder.
	 */
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private ContractPurchaseOrder contractPurchaseOrder;
	/**
	 * A raw ArrayList, so the compiler accepts elements of any type and readers must cast.
	 * fillDefaultValues replaces it with a new empty list, which detaches any list a caller
	 * fetched earlier through the getter.
	 */
	private ArrayList allModifications = new ArrayList();
	private int dispenseCredit;
	private QualityGrade specialGrade;
	private Season season;
	private String remark;
	private int selectFlagReturn;
	private int qtyToBeReturnedDecreaseFree;
	/**
	 * Held beside product and sizeDefinition without replacing them; nothing here copies one pair
	 * into the other.
	 */
	private Product newProduct;
	private SizeDefinition newSizeDefinition;
	private WorkOrder workOrder;
	private int numberOfSubstitutes;
	private InvoiceLine dummyLossChargeInvoiceLine;
	/**
	 * A plain long id, 0 when unset, not a reference to an item object.
	 */
	private long rentStopDeactivatedByItem_ID;
	/**
	 * Starts as a blank character; fillDefaultValues sets it to 'I', and the overridden accessors
	 * below are the only other code here that reach it.
	 */
	private char dbFlag = ' ';

	/**
	 * Leaves every field at its declared initial value and does not call fillDefaultValues.
	 */
	public WearerInventory() {
		super();
	}

	/**
	 * Passes the id to PersistentObject; all other fields keep their initial values.
	 */
	public WearerInventory(long id) {
		super(id);
	}

	public Date getTemporaryRentStopStartDate() {
		return temporaryRentStopStartDate;
	}

	public void setTemporaryRentStopStartDate(Date temporaryRentStopStartDate) {
		this.temporaryRentStopStartDate = temporaryRentStopStartDate;
	}

	public Date getTemporaryRentStopEndDate() {
		return temporaryRentStopEndDate;
	}

	public void setTemporaryRentStopEndDate(Date temporaryRentStopEndDate) {
		this.temporaryRentStopEndDate = temporaryRentStopEndDate;
	}

	public int getIssuedQuit() {
		return issuedQuit;
	}

	public void setIssuedQuit(int issuedQuit) {
		this.issuedQuit = issuedQuit;
	}

	public int getCircInventory() {
		return circInventory;
	}

	public void setCircInventory(int circInventory) {
		this.circInventory = circInventory;
	}

	public int getFreeOfChargerQty() {
		return freeOfChargerQty;
	}

	public void setFreeOfChargerQty(int freeOfChargerQty) {
		this.freeOfChargerQty = freeOfChargerQty;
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

	public int getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getMaxFreeOfCharge() {
		return maxFreeOfCharge;
	}

	public void setMaxFreeOfCharge(int maxFreeOfCharge) {
		this.maxFreeOfCharge = maxFreeOfCharge;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getReturnedQty() {
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty) {
		this.returnedQty = returnedQty;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public Date getDateInActive() {
		return dateInActive;
	}

	public void setDateInActive(Date dateInActive) {
		this.dateInActive = dateInActive;
	}

	public int getQtyToBeReturnedDecreaseMax() {
		return qtyToBeReturnedDecreaseMax;
	}

	public void setQtyToBeReturnedDecreaseMax(int qtyToBeReturnedDecreaseMax) {
		this.qtyToBeReturnedDecreaseMax = qtyToBeReturnedDecreaseMax;
	}

	public int getQtyToBeReturnedReplacement() {
		return qtyToBeReturnedReplacement;
	}

	public void setQtyToBeReturnedReplacement(int qtyToBeReturnedReplacement) {
		this.qtyToBeReturnedReplacement = qtyToBeReturnedReplacement;
	}

	public Date getLossChargeDate() {
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate) {
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public boolean isPersonalizedGarment() {
		return personalizedGarment;
	}

	public void setPersonalizedGarment(boolean personalizedGarment) {
		this.personalizedGarment = personalizedGarment;
	}

	public String getReplStillToBeCharged() {
		return replStillToBeCharged;
	}

	public void setReplStillToBeCharged(String replStillToBeCharged) {
		this.replStillToBeCharged = replStillToBeCharged;
	}

	public int getDeliveredQtyPerInventory() {
		return deliveredQtyPerInventory;
	}

	public void setDeliveredQtyPerInventory(int deliveredQtyPerInventory) {
		this.deliveredQtyPerInventory = deliveredQtyPerInventory;
	}

	public int getLossChargedQty() {
		return lossChargedQty;
	}

	public void setLossChargedQty(int lossChargedQty) {
		this.lossChargedQty = lossChargedQty;
	}

	public int getCircInvCOG() {
		return circInvCOG;
	}

	public void setCircInvCOG(int circInvCOG) {
		this.circInvCOG = circInvCOG;
	}

	public int getDecreaseInventory() {
		return decreaseInventory;
	}

	public void setDecreaseInventory(int decreaseInventory) {
		this.decreaseInventory = decreaseInventory;
	}

	public Date getDummyFlagDecreaseStartDate() {
		return dummyFlagDecreaseStartDate;
	}

	public void setDummyFlagDecreaseStartDate(Date dummyFlagDecreaseStartDate) {
		this.dummyFlagDecreaseStartDate = dummyFlagDecreaseStartDate;
	}

	public Date getDummyFlagStartDate() {
		return dummyFlagStartDate;
	}

	public void setDummyFlagStartDate(Date dummyFlagStartDate) {
		this.dummyFlagStartDate = dummyFlagStartDate;
	}

	public HashMap<Double, Integer> getHashLossInactiveWearer() {
		return hashLossInactiveWearer;
	}

	public void setHashLossInactiveWearer(HashMap<Double, Integer> hashLossInactiveWearer) {
		this.hashLossInactiveWearer = hashLossInactiveWearer;
	}

	public HashMap<Double, Integer> getHashLossReplacement() {
		return hashLossReplacement;
	}

	public void setHashLossReplacement(HashMap<Double, Integer> hashLossReplacement) {
		this.hashLossReplacement = hashLossReplacement;
	}

	public HashMap<Double, Integer> getHashLossDecreaseInv() {
		return hashLossDecreaseInv;
	}

	public void setHashLossDecreaseInv(HashMap<Double, Integer> hashLossDecreaseInv) {
		this.hashLossDecreaseInv = hashLossDecreaseInv;
	}

	public HashMap<Double, Integer> getHashLossInactivePLPC() {
		return hashLossInactivePLPC;
	}

	public void setHashLossInactivePLPC(HashMap<Double, Integer> hashLossInactivePLPC) {
		this.hashLossInactivePLPC = hashLossInactivePLPC;
	}

	public int getOldMaxInventory() {
		return oldMaxInventory;
	}

	public void setOldMaxInventory(int oldMaxInventory) {
		this.oldMaxInventory = oldMaxInventory;
	}

	public int getOldChangesPerWeek() {
		return oldChangesPerWeek;
	}

	public void setOldChangesPerWeek(int oldChangesPerWeek) {
		this.oldChangesPerWeek = oldChangesPerWeek;
	}

	public boolean isStore_replStillToBeCharged() {
		return store_replStillToBeCharged;
	}

	public void setStore_replStillToBeCharged(boolean store_replStillToBeCharged) {
		this.store_replStillToBeCharged = store_replStillToBeCharged;
	}

	public short getSwingSuitStatus() {
		return swingSuitStatus;
	}

	public void setSwingSuitStatus(short swingSuitStatus) {
		this.swingSuitStatus = swingSuitStatus;
	}

	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(IPOPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ArrayList getAllModifications() {
		return allModifications;
	}

	public void setAllModifications(ArrayList allModifications) {
		this.allModifications = allModifications;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public QualityGrade getSpecialGrade() {
		return specialGrade;
	}

	public void setSpecialGrade(QualityGrade specialGrade) {
		this.specialGrade = specialGrade;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getSelectFlagReturn() {
		return selectFlagReturn;
	}

	public void setSelectFlagReturn(int selectFlagReturn) {
		this.selectFlagReturn = selectFlagReturn;
	}

	public int getQtyToBeReturnedDecreaseFree() {
		return qtyToBeReturnedDecreaseFree;
	}

	public void setQtyToBeReturnedDecreaseFree(int qtyToBeReturnedDecreaseFree) {
		this.qtyToBeReturnedDecreaseFree = qtyToBeReturnedDecreaseFree;
	}

	public Product getNewProduct() {
		return newProduct;
	}

	public void setNewProduct(Product newProduct) {
		this.newProduct = newProduct;
	}

	public SizeDefinition getNewSizeDefinition() {
		return newSizeDefinition;
	}

	public void setNewSizeDefinition(SizeDefinition newSizeDefinition) {
		this.newSizeDefinition = newSizeDefinition;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public int getNumberOfSubstitutes() {
		return numberOfSubstitutes;
	}

	public void setNumberOfSubstitutes(int numberOfSubstitutes) {
		this.numberOfSubstitutes = numberOfSubstitutes;
	}

	public InvoiceLine getDummyLossChargeInvoiceLine() {
		return dummyLossChargeInvoiceLine;
	}

	public void setDummyLossChargeInvoiceLine(InvoiceLine dummyLossChargeInvoiceLine) {
		this.dummyLossChargeInvoiceLine = dummyLossChargeInvoiceLine;
	}

	public long getRentStopDeactivatedByItem_ID() {
		return rentStopDeactivatedByItem_ID;
	}

	public void setRentStopDeactivatedByItem_ID(long rentStopDeactivatedByItem_ID) {
		this.rentStopDeactivatedByItem_ID = rentStopDeactivatedByItem_ID;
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
	 * Narrows the inherited copy to WearerInventory; the cast succeeds only if
	 * PersistentObject.makeCopy returns an object of the runtime class, otherwise it throws
	 * ClassCastException. How deep the copy goes, including the maps and list, is decided by the
	 * inherited method.
	 */
	@Override
	public WearerInventory makeCopy() {
		return (WearerInventory) super.makeCopy();
	}

	/**
	 * Values of a new inventory line: active from today without end (inactive date 2099-12-31),
	 * no quantities and no modifications.
	 */
	public void fillDefaultValues() {
		// A java.sql.Date built from the current milliseconds keeps the time of day too, so two
		// lines filled on the same day can hold different values.
		dateActive = new Date(System.currentTimeMillis());
		// Date.valueOf parses the yyyy-mm-dd literal in the default time zone; a malformed literal
		// would throw IllegalArgumentException.
		dateInActive = Date.valueOf("2099-12-31");
		// Only these seven counters are zeroed; circInvCOG, lossChargedQty, the loss maps and
		// every reference keep whatever they held.
		maxInventory = 0;
		circInventory = 0;
		changesPerWeek = 0;
		issuedQuit = 0;
		returnedQty = 0;
		maxFreeOfCharge = 0;
		freeOfChargerQty = 0;
		// A new line is marked as personalized, unlike the false that a plain constructor leaves.
		personalizedGarment = true;
		// A fresh list, so modifications held by a reused object do not carry over into the new
		// line.
		allModifications = new ArrayList();
		// Goes through the setter rather than the field, so a subclass that overrides setDbFlag
		// also sees this change.
		setDbFlag('I');
	}

}
