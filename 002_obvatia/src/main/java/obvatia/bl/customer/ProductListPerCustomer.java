package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.dto.DTOCodeDescription;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A product (in a size and finishing method) on the contract of a customer, with its billing
 * settings (billing method, price usage, charges), its loaded prices and discounts per price type
 * and its delivery days.
 */
public class ProductListPerCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw list; its element type is up to whoever fills it. Starts empty, but the setter accepts
	 * null.
	 */
	private ArrayList allChangePerWeekCurrentPrices = new ArrayList();
	/**
	 * Starts empty; the setter stores whatever list it is given, null included.
	 */
	private ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget = new ArrayList<>();
	private int allowPreWash;
	private int allowReturnToStock;
	private int allowSales;
	private int autoSoil;
	/**
	 * Billing method as shouldInvoice tests it: 1, 2, 3, 4 and 5 each have their own rules, and
	 * only exactly 0 blocks the other invoice line types.
	 */
	private int billingMethod;
	private int budgetUsage;
	private int chargeExcess;
	private int chargeRentNoReturnPoolAfterWeeks;
	private int chargeServiceCosts;
	private int chargeServiceCostsFor;
	/**
	 * Any value above 0 asks for COG wash charging; it only takes effect with the system setting
	 * on (see isCOGEnabled).
	 */
	private int chargeWashesOnlyForCOG;
	private int chargeWashesPack;
	private int clientFilterStandardProductFm;
	private int customBundleSize;
	private String customCode;
	private String customDescription;
	private Customer customer;
	private CustomerBudgetDefinition customerBudegetDef;
	/**
	 * 0 means not set, so getCustomerID falls back to the customer object; a positive id lets
	 * getCustomer build a customer; -1 is kept as set.
	 */
	private long customerID;
	private Date dateActive;
	private Date dateInactive;
	private Date dateUtilCorrection;
	private DeliveryScheme deeDeliveryScheme;
	private int delayedEvenExchange;
	/**
	 * Raw list expected to hold DeliveryDay or Day objects; dayNumbers skips anything else.
	 */
	private ArrayList deliveryDays = new ArrayList();
	private LabelLayout deliveryLabelLayout;
	private double depositStockChargePercentage;
	private ResidualValueScheme depreciationLossScheme;
	private String descriptionChargeWashesOnlyForCOG;
	private long eANNumber;
	private EmblemTemplate emblemTemplate;
	private FinishingCode finishingCode;
	private FinishingMethod finishingMethod;
	private int freeQtyFrequency;
	/**
	 * Any non-zero value makes price type 9 applicable.
	 */
	private int imageCare;
	/**
	 * The value 3 makes price type 106 applicable.
	 */
	private int inventoryBillingType;
	private int inventoryInCirc;
	private ProductListPerDistributionPoint lastPLPDP;
	private String location;
	/**
	 * 0 or below means no minimum frequency; see the frequency check in shouldInvoice.
	 */
	private int minFrequency;
	private int minQuantityToInvoice;
	private int minimumQuantity;
	/**
	 * Percentage per week of inventoryInCirc, used by getMinQuantityToInvoice.
	 */
	private double minimumTurnAround;
	private int nANNumber;
	private int numberWashesSpecialTreatment;
	private ArrayList onSiteInventoryAdjustmentLines = new ArrayList();
	private float percentageAfterDepreciation;
	private PLPCBudgetProtection plpcBudgetProtection;
	/**
	 * On an inventory billed line (3), price usage 3 stops rent but still charges washes, and 1
	 * also charges washes.
	 */
	private int priceUsage;
	private long processBU_ID;
	private BusinessUnit processingBU;
	private Product product;
	private int qtyFreeOfCharge;
	private int quantityReturned;
	private String remark;
	private BusinessUnit rentBusinessUnit;
	private int resetRvUponReissue;
	private ResidualValueScheme residualValueScheme;
	private Employee salesEmployee2;
	private Employee salesPerson;
	private SeasonType seasonType;
	private SizeDefinition sizeDefinition;
	private int soilCountMethod;
	private double soilWeight;
	private int srcChargeRent;
	private int srcMethod;
	private float srcPercentageInventory;
	private float srcPercentageSoilCount;
	private int totalInCirculation;
	private int wearerGarmentsBudgetValue;
	/**
	 * Only lines with this set pass shouldInvoice when forCorrections is on; copyPLPC clears it.
	 */
	private boolean alreadyInvoiced;
	private boolean autoReplacementDifference;
	private boolean automaticSales;
	private boolean bm1FixedWearers;
	/**
	 * Together with chargeWashChangesPerWeek, this makes washes invoiceable whatever the billing
	 * method.
	 */
	private boolean changesPerWeek;
	/**
	 * Only counts for rent on wash billed lines (4), and only with the underuse module.
	 */
	private boolean chargeOverUse;
	private boolean chargeRentInactiveSeason;
	private boolean chargeResValueNewOnly;
	private boolean codeUniquely;
	private boolean customerRelated;
	private boolean deliverReplaceQty;
	private boolean depositStockAllowed;
	/**
	 * The sole condition for invoice line type 5.
	 */
	private boolean invWashBasedOnSoil;
	private boolean invoiceFreqRelatedRentPrice;
	private boolean lOGEnabled;
	private boolean minResidualValueAmount;
	/**
	 * When set, related loan billing no longer makes rent invoiceable.
	 */
	private boolean notChargeOutstandingLoans;
	private boolean printRemarkOnInvoice;
	private boolean rentPriceFrequency;
	private boolean showFOCRentOnInvoice;
	private boolean straightEvenExchange;
	private boolean uniqueLocation;
	private boolean autoReplAfterLifeTime;
	private boolean budgetRelevant;
	private boolean cleanCount;
	private GainLostReason gainReason;
	private Competitor gainedFrom;
	private GainLostReason lostReason;
	private Competitor lostTo;
	private int maxWashes;
	private boolean onSiteInventoryCount;
	private boolean reactivate;
	private boolean returnStockAllowed;
	private int seasonalRent;
	private int specificPutUpType;
	private int srcFrequency;
	private int srcQuantity;
	private WashingProcess washProcess;
	private float srcPercentageBilledQty;
	private String contractCode;
	private int useChippingRateDEE;
	private int useChippingRateExchangeCart;
	private DTOCodeDescription dTOSizeDefinition;
	private DTOCodeDescription dTOFinMethod;
	private DTOCodeDescription dTOProduct;
	/**
	 * Boxed, so null (not set) stays distinct from 0.
	 */
	private Long specificFillPercentage;
	private String depositStockLocation;
	private int minQtyToDeliver;
	private int maxQtyToDeliver;
	private boolean createPackingNote;
	private CustomerCostReportPrice actualCostReportPrice;

	public ProductListPerCustomer() {
		super();
	}

	public ProductListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Current price and discount per price type (1 wash, 2 rent, 3 replacement, 4 sales, 5 weight ...).
	 */
	private HashMap<Integer, GenericPrice> currentPrices = new HashMap<Integer, GenericPrice>();
	/**
	 * Keyed like currentPrices; a missing key means no current discount, which
	 * getCurrentDiscountValue reads as 0.
	 */
	private HashMap<Integer, GenericDiscount> currentDiscounts = new HashMap<Integer, GenericDiscount>();

	/**
	 * All prices and discounts per price type (for example the whole price history), as loaded by
	 * the price helper.
	 */
	private HashMap<Integer, ArrayList> allPrices = new HashMap<Integer, ArrayList>();
	/**
	 * A missing key reads as an empty list; setAllPrices and setAllDiscounts never store null.
	 */
	private HashMap<Integer, ArrayList> allDiscounts = new HashMap<Integer, ArrayList>();

	public ArrayList getAllChangePerWeekCurrentPrices() {
		return allChangePerWeekCurrentPrices;
	}

	public void setAllChangePerWeekCurrentPrices(ArrayList allChangePerWeekCurrentPrices) {
		this.allChangePerWeekCurrentPrices = allChangePerWeekCurrentPrices;
	}

	public ArrayList<PLPCDistribPointNoBudget> getAllPLPCDistribPointNoBudget() {
		return allPLPCDistribPointNoBudget;
	}

	public void setAllPLPCDistribPointNoBudget(ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget) {
		this.allPLPCDistribPointNoBudget = allPLPCDistribPointNoBudget;
	}

	public int getAllowPreWash() {
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash) {
		this.allowPreWash = allowPreWash;
	}

	public int getAllowReturnToStock() {
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock) {
		this.allowReturnToStock = allowReturnToStock;
	}

	public int getAllowSales() {
		return allowSales;
	}

	public void setAllowSales(int allowSales) {
		this.allowSales = allowSales;
	}

	public int getAutoSoil() {
		return autoSoil;
	}

	public void setAutoSoil(int autoSoil) {
		this.autoSoil = autoSoil;
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public int getBudgetUsage() {
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage) {
		this.budgetUsage = budgetUsage;
	}

	public int getChargeExcess() {
		return chargeExcess;
	}

	public void setChargeExcess(int chargeExcess) {
		this.chargeExcess = chargeExcess;
	}

	public int getChargeRentNoReturnPoolAfterWeeks() {
		return chargeRentNoReturnPoolAfterWeeks;
	}

	public void setChargeRentNoReturnPoolAfterWeeks(int chargeRentNoReturnPoolAfterWeeks) {
		this.chargeRentNoReturnPoolAfterWeeks = chargeRentNoReturnPoolAfterWeeks;
	}

	public int getChargeServiceCosts() {
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(int chargeServiceCosts) {
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public int getChargeServiceCostsFor() {
		return chargeServiceCostsFor;
	}

	public void setChargeServiceCostsFor(int chargeServiceCostsFor) {
		this.chargeServiceCostsFor = chargeServiceCostsFor;
	}

	public int getChargeWashesOnlyForCOG() {
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getChargeWashesPack() {
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack) {
		this.chargeWashesPack = chargeWashesPack;
	}

	public int getClientFilterStandardProductFm() {
		return clientFilterStandardProductFm;
	}

	public void setClientFilterStandardProductFm(int clientFilterStandardProductFm) {
		this.clientFilterStandardProductFm = clientFilterStandardProductFm;
	}

	public int getCustomBundleSize() {
		return customBundleSize;
	}

	public void setCustomBundleSize(int customBundleSize) {
		this.customBundleSize = customBundleSize;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	/** The customer; an entry given only its customer's id (setCustomerID) answers that customer. */
	public Customer getCustomer() {
		// The built customer is cached, so a later setCustomerID does not replace it; a customerID
		// of 0 or -1 leaves the result null.
		if (customer == null && customerID > 0) {
			customer = new Customer(customerID);
		}
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CustomerBudgetDefinition getCustomerBudegetDef() {
		return customerBudegetDef;
	}

	public void setCustomerBudegetDef(CustomerBudgetDefinition customerBudegetDef) {
		this.customerBudegetDef = customerBudegetDef;
	}

	/**
	 * The customer's id; the id of the customer object when the id was never set (a record the
	 * client builds). A -1 set on purpose (a product not invoiced) stays.
	 */
	public long getCustomerID() {
		// Example: customerID 0 with a customer whose ID is 42 gives 42; customerID -1 gives -1
		// whatever the customer.
		return customerID == 0 && customer != null ? customer.getID() : customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Date getDateUtilCorrection() {
		return dateUtilCorrection;
	}

	public void setDateUtilCorrection(Date dateUtilCorrection) {
		this.dateUtilCorrection = dateUtilCorrection;
	}

	public DeliveryScheme getDeeDeliveryScheme() {
		return deeDeliveryScheme;
	}

	public void setDeeDeliveryScheme(DeliveryScheme deeDeliveryScheme) {
		this.deeDeliveryScheme = deeDeliveryScheme;
	}

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public ArrayList getDeliveryDays() {
		return deliveryDays;
	}

	public void setDeliveryDays(ArrayList deliveryDays) {
		this.deliveryDays = deliveryDays;
	}

	public LabelLayout getDeliveryLabelLayout() {
		return deliveryLabelLayout;
	}

	public void setDeliveryLabelLayout(LabelLayout deliveryLabelLayout) {
		this.deliveryLabelLayout = deliveryLabelLayout;
	}

	public double getDepositStockChargePercentage() {
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(double depositStockChargePercentage) {
		this.depositStockChargePercentage = depositStockChargePercentage;
	}

	public ResidualValueScheme getDepreciationLossScheme() {
		return depreciationLossScheme;
	}

	public void setDepreciationLossScheme(ResidualValueScheme depreciationLossScheme) {
		this.depreciationLossScheme = depreciationLossScheme;
	}

	public String getDescriptionChargeWashesOnlyForCOG() {
		return descriptionChargeWashesOnlyForCOG;
	}

	public void setDescriptionChargeWashesOnlyForCOG(String descriptionChargeWashesOnlyForCOG) {
		this.descriptionChargeWashesOnlyForCOG = descriptionChargeWashesOnlyForCOG;
	}

	public long getEANNumber() {
		return eANNumber;
	}

	public void setEANNumber(long eANNumber) {
		this.eANNumber = eANNumber;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public FinishingCode getFinishingCode() {
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode) {
		this.finishingCode = finishingCode;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getImageCare() {
		return imageCare;
	}

	public void setImageCare(int imageCare) {
		this.imageCare = imageCare;
	}

	public int getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType) {
		this.inventoryBillingType = inventoryBillingType;
	}

	public int getInventoryInCirc() {
		return inventoryInCirc;
	}

	public void setInventoryInCirc(int inventoryInCirc) {
		this.inventoryInCirc = inventoryInCirc;
	}

	public ProductListPerDistributionPoint getLastPLPDP() {
		return lastPLPDP;
	}

	public void setLastPLPDP(ProductListPerDistributionPoint lastPLPDP) {
		this.lastPLPDP = lastPLPDP;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getMinFrequency() {
		return minFrequency;
	}

	public void setMinFrequency(int minFrequency) {
		this.minFrequency = minFrequency;
	}

	public int getMinQuantityToInvoice() {
		return minQuantityToInvoice;
	}

	public void setMinQuantityToInvoice(int minQuantityToInvoice) {
		this.minQuantityToInvoice = minQuantityToInvoice;
	}

	public int getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public double getMinimumTurnAround() {
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround) {
		this.minimumTurnAround = minimumTurnAround;
	}

	public int getNANNumber() {
		return nANNumber;
	}

	public void setNANNumber(int nANNumber) {
		this.nANNumber = nANNumber;
	}

	public int getNumberWashesSpecialTreatment() {
		return numberWashesSpecialTreatment;
	}

	public void setNumberWashesSpecialTreatment(int numberWashesSpecialTreatment) {
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
	}

	public ArrayList getOnSiteInventoryAdjustmentLines() {
		return onSiteInventoryAdjustmentLines;
	}

	public void setOnSiteInventoryAdjustmentLines(ArrayList onSiteInventoryAdjustmentLines) {
		this.onSiteInventoryAdjustmentLines = onSiteInventoryAdjustmentLines;
	}

	public float getPercentageAfterDepreciation() {
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation) {
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public PLPCBudgetProtection getPlpcBudgetProtection() {
		return plpcBudgetProtection;
	}

	public void setPlpcBudgetProtection(PLPCBudgetProtection plpcBudgetProtection) {
		this.plpcBudgetProtection = plpcBudgetProtection;
	}

	public int getPriceUsage() {
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage) {
		this.priceUsage = priceUsage;
	}

	public long getProcessBU_ID() {
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID) {
		this.processBU_ID = processBU_ID;
	}

	public BusinessUnit getProcessingBU() {
		return processingBU;
	}

	public void setProcessingBU(BusinessUnit processingBU) {
		this.processingBU = processingBU;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getQuantityReturned() {
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned) {
		this.quantityReturned = quantityReturned;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public BusinessUnit getRentBusinessUnit() {
		return rentBusinessUnit;
	}

	public void setRentBusinessUnit(BusinessUnit rentBusinessUnit) {
		this.rentBusinessUnit = rentBusinessUnit;
	}

	public int getResetRvUponReissue() {
		return resetRvUponReissue;
	}

	public void setResetRvUponReissue(int resetRvUponReissue) {
		this.resetRvUponReissue = resetRvUponReissue;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson) {
		this.salesPerson = salesPerson;
	}

	public SeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public int getSrcChargeRent() {
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent) {
		this.srcChargeRent = srcChargeRent;
	}

	public int getSrcMethod() {
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod) {
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageInventory() {
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory) {
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public float getSrcPercentageSoilCount() {
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount) {
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}

	public int getTotalInCirculation() {
		return totalInCirculation;
	}

	public void setTotalInCirculation(int totalInCirculation) {
		this.totalInCirculation = totalInCirculation;
	}

	public int getWearerGarmentsBudgetValue() {
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(int wearerGarmentsBudgetValue) {
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
	}

	public boolean isAlreadyInvoiced() {
		return alreadyInvoiced;
	}

	public void setAlreadyInvoiced(boolean alreadyInvoiced) {
		this.alreadyInvoiced = alreadyInvoiced;
	}

	public boolean isAutoReplacementDifference() {
		return autoReplacementDifference;
	}

	public void setAutoReplacementDifference(boolean autoReplacementDifference) {
		this.autoReplacementDifference = autoReplacementDifference;
	}

	public boolean isAutomaticSales() {
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales) {
		this.automaticSales = automaticSales;
	}

	public boolean isBm1FixedWearers() {
		return bm1FixedWearers;
	}

	public void setBm1FixedWearers(boolean bm1FixedWearers) {
		this.bm1FixedWearers = bm1FixedWearers;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeOverUse() {
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse) {
		this.chargeOverUse = chargeOverUse;
	}

	public boolean isChargeRentInactiveSeason() {
		return chargeRentInactiveSeason;
	}

	public void setChargeRentInactiveSeason(boolean chargeRentInactiveSeason) {
		this.chargeRentInactiveSeason = chargeRentInactiveSeason;
	}

	public boolean isChargeResValueNewOnly() {
		return chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(boolean chargeResValueNewOnly) {
		this.chargeResValueNewOnly = chargeResValueNewOnly;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isDeliverReplaceQty() {
		return deliverReplaceQty;
	}

	public void setDeliverReplaceQty(boolean deliverReplaceQty) {
		this.deliverReplaceQty = deliverReplaceQty;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed) {
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isInvWashBasedOnSoil() {
		return invWashBasedOnSoil;
	}

	public void setInvWashBasedOnSoil(boolean invWashBasedOnSoil) {
		this.invWashBasedOnSoil = invWashBasedOnSoil;
	}

	public boolean isInvoiceFreqRelatedRentPrice() {
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public boolean isLOGEnabled() {
		return lOGEnabled;
	}

	public void setLOGEnabled(boolean lOGEnabled) {
		this.lOGEnabled = lOGEnabled;
	}

	public boolean isMinResidualValueAmount() {
		return minResidualValueAmount;
	}

	public void setMinResidualValueAmount(boolean minResidualValueAmount) {
		this.minResidualValueAmount = minResidualValueAmount;
	}

	public boolean isNotChargeOutstandingLoans() {
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans) {
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public boolean isPrintRemarkOnInvoice() {
		return printRemarkOnInvoice;
	}

	public void setPrintRemarkOnInvoice(boolean printRemarkOnInvoice) {
		this.printRemarkOnInvoice = printRemarkOnInvoice;
	}

	public boolean isRentPriceFrequency() {
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency) {
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public boolean isShowFOCRentOnInvoice() {
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange) {
		this.straightEvenExchange = straightEvenExchange;
	}

	public boolean isUniqueLocation() {
		return uniqueLocation;
	}

	public void setUniqueLocation(boolean uniqueLocation) {
		this.uniqueLocation = uniqueLocation;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public boolean isBudgetRelevant() {
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant) {
		this.budgetRelevant = budgetRelevant;
	}

	public boolean isCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount) {
		this.cleanCount = cleanCount;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public Competitor getGainedFrom() {
		return gainedFrom;
	}

	public void setGainedFrom(Competitor gainedFrom) {
		this.gainedFrom = gainedFrom;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public Competitor getLostTo() {
		return lostTo;
	}

	public void setLostTo(Competitor lostTo) {
		this.lostTo = lostTo;
	}

	public int getMaxWashes() {
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes) {
		this.maxWashes = maxWashes;
	}

	public boolean isOnSiteInventoryCount() {
		return onSiteInventoryCount;
	}

	public void setOnSiteInventoryCount(boolean onSiteInventoryCount) {
		this.onSiteInventoryCount = onSiteInventoryCount;
	}

	public boolean isReactivate() {
		return reactivate;
	}

	public void setReactivate(boolean reactivate) {
		this.reactivate = reactivate;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed) {
		this.returnStockAllowed = returnStockAllowed;
	}

	public int getSeasonalRent() {
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent) {
		this.seasonalRent = seasonalRent;
	}

	public int getSpecificPutUpType() {
		return specificPutUpType;
	}

	public void setSpecificPutUpType(int specificPutUpType) {
		this.specificPutUpType = specificPutUpType;
	}

	public int getSrcFrequency() {
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency) {
		this.srcFrequency = srcFrequency;
	}

	public int getSrcQuantity() {
		return srcQuantity;
	}

	public void setSrcQuantity(int srcQuantity) {
		this.srcQuantity = srcQuantity;
	}

	public WashingProcess getWashProcess() {
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess) {
		this.washProcess = washProcess;
	}

	public float getSrcPercentageBilledQty() {
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty) {
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public int getUseChippingRateDEE() {
		return useChippingRateDEE;
	}

	public void setUseChippingRateDEE(int useChippingRateDEE) {
		this.useChippingRateDEE = useChippingRateDEE;
	}

	public int getUseChippingRateExchangeCart() {
		return useChippingRateExchangeCart;
	}

	public void setUseChippingRateExchangeCart(int useChippingRateExchangeCart) {
		this.useChippingRateExchangeCart = useChippingRateExchangeCart;
	}

	public DTOCodeDescription getDTOSizeDefinition() {
		return dTOSizeDefinition;
	}

	public void setDTOSizeDefinition(DTOCodeDescription dTOSizeDefinition) {
		this.dTOSizeDefinition = dTOSizeDefinition;
	}

	public DTOCodeDescription getDTOFinMethod() {
		return dTOFinMethod;
	}

	public void setDTOFinMethod(DTOCodeDescription dTOFinMethod) {
		this.dTOFinMethod = dTOFinMethod;
	}

	public DTOCodeDescription getDTOProduct() {
		return dTOProduct;
	}

	public void setDTOProduct(DTOCodeDescription dTOProduct) {
		this.dTOProduct = dTOProduct;
	}

	public Long getSpecificFillPercentage() {
		return specificFillPercentage;
	}

	public void setSpecificFillPercentage(Long specificFillPercentage) {
		this.specificFillPercentage = specificFillPercentage;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public int getMinQtyToDeliver() {
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver) {
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public int getMaxQtyToDeliver() {
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver) {
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public boolean isCreatePackingNote() {
		return createPackingNote;
	}

	public void setCreatePackingNote(boolean createPackingNote) {
		this.createPackingNote = createPackingNote;
	}

	public CustomerCostReportPrice getActualCostReportPrice() {
		return actualCostReportPrice;
	}

	public void setActualCostReportPrice(CustomerCostReportPrice actualCostReportPrice) {
		this.actualCostReportPrice = actualCostReportPrice;
	}

	/**
	 * Returns the current (valid on the invoice or selection date) price of the given price type,
	 * or null when none is set.
	 */
	public GenericPrice getCurrentPrice(int priceType) {
		// Keys are boxed price types, so any int is accepted, including types no other method here
		// knows.
		return currentPrices.get(Integer.valueOf(priceType));
	}

	/**
	 * Sets the current price of the given price type; null removes it.
	 */
	public void setCurrentPrice(int priceType, GenericPrice price) {
		if (price == null) {
			// Removing instead of storing null makes a cleared price read exactly like one never
			// set.
			currentPrices.remove(Integer.valueOf(priceType));
		} else {
			currentPrices.put(Integer.valueOf(priceType), price);
		}
	}

	/**
	 * Amount of the current price of the given price type, 0 without a current price.
	 */
	public double getCurrentPriceValue(int priceType) {
		GenericPrice price = getCurrentPrice(priceType);
		// Gives 0.0 both for a missing price and for a price of 0, so callers cannot tell the two
		// apart from this value.
		return price != null ? price.getPrice() : 0.0;
	}

	/**
	 * Returns the current discount of the given price type, or null when none is set.
	 */
	public GenericDiscount getCurrentDiscount(int priceType) {
		return currentDiscounts.get(Integer.valueOf(priceType));
	}

	/**
	 * Sets the current discount of the given price type; null removes it.
	 */
	public void setCurrentDiscount(int priceType, GenericDiscount discount) {
		if (discount == null) {
			currentDiscounts.remove(Integer.valueOf(priceType));
		} else {
			currentDiscounts.put(Integer.valueOf(priceType), discount);
		}
	}

	/**
	 * Percentage of the current discount of the given price type, 0 without a current discount.
	 */
	public double getCurrentDiscountValue(int priceType) {
		GenericDiscount discount = getCurrentDiscount(priceType);
		return discount != null ? discount.getDiscount() : 0.0;
	}

	/**
	 * All prices of the given price type, an empty list when none are loaded.
	 */
	public ArrayList getAllPrices(int priceType) {
		ArrayList prices = allPrices.get(Integer.valueOf(priceType));
		// The fresh empty list is not stored, so adding to it changes nothing in the line.
		return prices != null ? prices : new ArrayList();
	}

	public void setAllPrices(int priceType, ArrayList prices) {
		// Null is replaced by an empty list, so a loaded type that has no prices still gets an
		// entry.
		allPrices.put(Integer.valueOf(priceType), prices != null ? prices : new ArrayList());
	}

	/**
	 * All discounts of the given price type, an empty list when none are loaded.
	 */
	public ArrayList getAllDiscounts(int priceType) {
		ArrayList discounts = allDiscounts.get(Integer.valueOf(priceType));
		// Same as getAllPrices: the empty list returned here is not kept.
		return discounts != null ? discounts : new ArrayList();
	}

	public void setAllDiscounts(int priceType, ArrayList discounts) {
		allDiscounts.put(Integer.valueOf(priceType), discounts != null ? discounts : new ArrayList());
	}

	/**
	 * True when there is no current price of the given type or its amount is 0.
	 */
	public boolean isPriceZero(int priceType) {
		// Exact comparison with 0.0; any non-zero amount, however small, counts as a price.
		return getCurrentPriceValue(priceType) == 0.0;
	}

	/**
	 * Active on the date: started on or before it and not yet inactive (the inactive date itself
	 * no longer counts). A line without start date is not active.
	 */
	public boolean isActive(java.util.Date date) {
		// A null date or a missing start date gives false rather than an exception.
		if (date == null || dateActive == null) {
			return false;
		}
		// Compared by getTime, so the time of day counts: the start instant itself is active, and
		// so is a moment one millisecond before the inactive instant.
		if (dateActive.getTime() > date.getTime()) {
			return false;
		}
		return dateInactive == null || date.getTime() < dateInactive.getTime();
	}

	/**
	 * Charging washes on garments only (COG) applies when the system setting is on and the line
	 * asks for it.
	 */
	public boolean isCOGEnabled(boolean ssCogEnabled) {
		// A chargeWashesOnlyForCOG of 0 or below keeps it off even when the system setting is on.
		return ssCogEnabled && chargeWashesOnlyForCOG > 0;
	}

	/**
	 * Rent type used to find the changes-per-week rent price: the billing method of the line,
	 * where inventory-based billing (3) uses the normal rent type 1 unless underuse is charged, and
	 * a line without billing method counts as 1.
	 */
	public int getRentType(boolean hasUnderuse) {
		// Example: billing method 3 gives 1 without underuse and 3 with it; 4 gives 4; 0 or -2
		// give 1.
		if (billingMethod <= 0) {
			return 1;
		}
		if (billingMethod == 3 && !hasUnderuse) {
			return 1;
		}
		return billingMethod;
	}

	/**
	 * Same as shouldInvoice(invoiceLineType, frequency, false, false, false).
	 */
	public boolean shouldInvoice(int invoiceLineType, int frequency) {
		// Frequency is still checked here; pass -1 to skip the minimum frequency.
		return shouldInvoice(invoiceLineType, frequency, false, false, false);
	}

	/**
	 * Same as the full check, with chargeWashChangesPerWeek for lines billed per change.
	 */
	public boolean shouldInvoice(int invoiceLineType, int frequency, boolean hasUnderUse, boolean ssCogEnabled,
			boolean chargeWashChangesPerWeek) {
		// Related loan billing and the corrections-only filter are both off.
		return shouldInvoice(invoiceLineType, frequency, hasUnderUse, ssCogEnabled, false, chargeWashChangesPerWeek, false);
	}

	/**
	 * Tells whether lines of the given invoice line type are made for this product line.
	 * Invoice line type 1 is rent, 2 wash, 5 weight (soil), 8 merchandise buy-out, 26 residual
	 * value; others follow the line's own flags. Rent is charged for billing method 1 (delivery
	 * based), 2 (minimum), 3 (inventory, unless its price usage 3 charges washes only) and
	 * 5 (lease); with the underuse module also for wash billing (4) when overuse is charged, and
	 * with related loan billing while outstanding loans are charged. Washes are charged for billing
	 * method 4, for inventory billing with price usage 1 or 3, for per-change lines when
	 * chargeWashChangesPerWeek is set, and for COG lines. A frequency of -1 means any; otherwise the
	 * line must not have a minimum frequency above it. forCorrections only accepts lines already
	 * invoiced before.
	 */
	public boolean shouldInvoice(int invoiceLineType, int frequency, boolean hasUnderUse, boolean ssCogEnabled,
			boolean hasRelatedLoanBilling, boolean chargeWashChangesPerWeek, boolean forCorrections) {
		// Checked first, so a line never invoiced is refused for corrections whatever its line
		// type.
		if (forCorrections && !alreadyInvoiced) {
			return false;
		}
		// Example: minFrequency 4 refuses frequency 2 and accepts 4 and -1; a minFrequency of 0
		// accepts every frequency.
		if (frequency >= 0 && minFrequency > 0 && frequency < minFrequency) {
			return false;
		}
		switch (invoiceLineType) {
		case 1:
			if (billingMethod == 1 || billingMethod == 2 || billingMethod == 5) {
				return true;
			}
			if (billingMethod == 3) {
				// Returns here for inventory billing, so the underuse and loan rules below never
				// apply to billing method 3.
				return priceUsage != 3;
			}
			if (hasUnderUse && billingMethod == 4 && chargeOverUse) {
				return true;
			}
			// Reached for billing method 4 without the overuse charge and for any other method, 0
			// included, so loan billing alone can make rent invoiceable.
			return hasRelatedLoanBilling && !notChargeOutstandingLoans;
		case 2:
			if (billingMethod == 4) {
				return true;
			}
			// Any other price usage on an inventory billed line charges no washes unless a later
			// rule applies.
			if (billingMethod == 3 && (priceUsage == 1 || priceUsage == 3)) {
				return true;
			}
			if (changesPerWeek && chargeWashChangesPerWeek) {
				return true;
			}
			return isCOGEnabled(ssCogEnabled);
		case 5:
			return invWashBasedOnSoil;
		case 8:
			// Every billing method but lease (5) passes, 0 included.
			return billingMethod != 5;
		default:
			// Only exactly 0 refuses here; a negative billing method passes.
			return billingMethod != 0;
		}
	}

	/**
	 * Direct invoicing (EU delivery note invoicing) of the given invoice line type: only washes
	 * (line type 1 and 2 of wash billed lines) and sold products are invoiced directly.
	 */
	public boolean shouldInvoiceDirectEU(int invoiceLineType) {
		// Wash billed lines are invoiced directly for every line type, type 1 included.
		if (billingMethod == 4) {
			return true;
		}
		// Otherwise only automatic sales lines qualify, and never for line type 1.
		return automaticSales && invoiceLineType != 1;
	}

	/**
	 * Copy of the line for another customer or contract: the same settings with ID 0, its own
	 * (empty) price maps and no inventory history. The copy has no customer object, so it is
	 * stored under the customer ID the caller sets.
	 */
	public ProductListPerCustomer copyPLPC() {
		// makeCopy has to return a ProductListPerCustomer, or this cast throws ClassCastException.
		ProductListPerCustomer copy = (ProductListPerCustomer) makeCopy();
		copy.setID(0);
		// Without a customer object, getCustomer rebuilds one from customerID when that is
		// positive, and getCustomerID returns customerID as it is.
		copy.customer = null;
		// New maps, but they hold the same GenericPrice and GenericDiscount objects, so changing
		// one of those objects changes it on both lines.
		copy.currentPrices = new HashMap<Integer, GenericPrice>(currentPrices);
		copy.currentDiscounts = new HashMap<Integer, GenericDiscount>(currentDiscounts);
		// Price history is not carried over; the copy reads empty lists until it is loaded again.
		copy.allPrices = new HashMap<Integer, ArrayList>();
		copy.allDiscounts = new HashMap<Integer, ArrayList>();
		// Cleared so that shouldInvoice refuses the copy for corrections.
		copy.alreadyInvoiced = false;
		copy.onSiteInventoryAdjustmentLines = new ArrayList();
		return copy;
	}

	/**
	 * Minimum quantity to invoice for a period of the given number of weeks. With the fixed
	 * minimum method (underuse method 2) it is the minimum quantity per week times the weeks;
	 * otherwise the minimum turn-around (a percentage per week) of the inventory in circulation
	 * times the weeks, rounded up. For example 200 items with a turn-around of 25% over 2 weeks
	 * give 100.
	 */
	public int getMinQuantityToInvoice(int underUseMethod, int numberOfWeeks) {
		// Zero or negative weeks count as one week.
		int weeks = Math.max(numberOfWeeks, 1);
		if (underUseMethod == 2) {
			// Example: minimumQuantity 30 over 3 weeks gives 90.
			return minimumQuantity * weeks;
		}
		// Rounded up: 10 items at 15% for 1 week is 1.5, giving 2.
		return (int) Math.ceil(inventoryInCirc * minimumTurnAround / 100.0 * weeks);
	}

	/**
	 * Price types that apply to the line: rent (2) when rent is invoiced, wash (1, and its
	 * variants 100 and 105) when washes are invoiced, replacement (3), sales (4) and special
	 * charges (10) always, insurance (9) for image care lines, residential rent (106) for lines
	 * with a residential rent billing type.
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean hasCogEnabled) {
		switch (priceType) {
		case 2:
		case 104:
			// Frequency -1 skips the minimum frequency, and related loan billing goes in as false,
			// so loan-based rent never makes rent prices apply.
			return shouldInvoice(1, -1, hasUnderUse, hasCogEnabled, false);
		case 1:
		case 100:
		case 105:
			// The line's own changesPerWeek is passed as chargeWashChangesPerWeek, so per-change
			// lines always get wash prices.
			return shouldInvoice(2, -1, hasUnderUse, hasCogEnabled, changesPerWeek);
		case 3:
		case 4:
		case 10:
			return true;
		case 9:
			return imageCare != 0;
		case 106:
			return inventoryBillingType == 3;
		default:
			// Price types not listed never apply.
			return false;
		}
	}

	/**
	 * Delivery type of a billing day.
	 */
	public static final char DAY_TYPE_BILLING = 'B';

	/**
	 * Delivery type of a delivery day.
	 */
	public static final char DAY_TYPE_DELIVERY = 'D';

	/**
	 * Delivered on the day of the week of the date (a delivery day of the line).
	 */
	public boolean isDeliveredOnDate(java.util.Date date) {
		// A null date gives false rather than an exception.
		return date != null && dayNumbers(DAY_TYPE_DELIVERY).contains(Integer.valueOf(ABSUtil.getABSDayOfWeek(date)));
	}

	/**
	 * Billed on the day of the week of the date (a billing day of the line).
	 */
	public boolean isBilledOnDate(java.util.Date date) {
		return date != null && dayNumbers(DAY_TYPE_BILLING).contains(Integer.valueOf(ABSUtil.getABSDayOfWeek(date)));
	}

	/**
	 * The date is on the first billing day of its week.
	 */
	public boolean isFirstBilledOnDate(java.util.Date date) {
		ArrayList<Integer> days = dayNumbers(DAY_TYPE_BILLING);
		// The first entry is the lowest day number; a line without billing days gives false.
		return date != null && !days.isEmpty() && days.get(0).intValue() == ABSUtil.getABSDayOfWeek(date);
	}

	/**
	 * The date is on the last delivery day of its week.
	 */
	public boolean isDateLastDeliveryOfWeek(java.util.Date date) {
		ArrayList<Integer> days = dayNumbers(DAY_TYPE_DELIVERY);
		// The last entry is the highest delivery day number; a line without delivery days gives
		// false.
		return date != null && !days.isEmpty() && days.get(days.size() - 1).intValue() == ABSUtil.getABSDayOfWeek(date);
	}

	/**
	 * Sorted day numbers (1 = Monday) of the delivery days of the given type. Plain days without
	 * type count as delivery days.
	 */
	private ArrayList<Integer> dayNumbers(char type) {
		ArrayList<Integer> days = new ArrayList<Integer>();
		if (deliveryDays == null) {
			return days;
		}
		for (Object element : deliveryDays) {
			int number;
			char dayType;
			if (element instanceof DeliveryDay) {
				DeliveryDay day = (DeliveryDay) element;
				// A day number of 0 or below falls back to the ID, cast to int.
				number = day.getDayNumber() > 0 ? day.getDayNumber() : (int) day.getID();
				dayType = day.getDeliveryType();
			} else if (element instanceof Day) {
				Day day = (Day) element;
				number = day.getDayNumber() > 0 ? day.getDayNumber() : (int) day.getID();
				// A plain Day has no type of its own and always counts as a delivery day.
				dayType = DAY_TYPE_DELIVERY;
			} else {
				continue;
			}
			// Duplicate numbers are kept once.
			if (dayType == type && !days.contains(Integer.valueOf(number))) {
				days.add(Integer.valueOf(number));
			}
		}
		// Sorting puts the first and last day of the week at the ends that isFirstBilledOnDate and
		// isDateLastDeliveryOfWeek read.
		java.util.Collections.sort(days);
		return days;
	}

	/**
	 * Delivery variations without rental quantity adjustment are only checked for rented lines
	 * that are billed on inventory (billing method 3) or on a minimum (billing method 2).
	 */
	public boolean shouldBeCheckedForAllowDelVarWithoutRQA() {
		return billingMethod == 2 || billingMethod == 3;
	}
}
