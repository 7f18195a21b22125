/*
 * Collects the billing settings of a contract product as independent fields. These cover a billing
 * method; minimum quantity, frequency and turnaround; charging rules for washes, loss, over-use
 * and rent on unreturned items; pricing compliancy; and whether return stock is allowed. Apart
 * from the Product reference, which starts null, every field is a primitive that starts at 0 or
 * false. No setter validates its input, and no method reads one field to derive another, so
 * keeping related settings consistent is left to callers.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * Billing settings of a contract product: billing method, minimum quantities and what is charged.
 * Stored under the contract product ID.
 */
public class ContractProductBilling extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The billing method is an int code whose values are not defined in this class.
	 */
	private int billingMethod;
	/**
	 * Though named like a flag, chargeWashesOnlyForCOG is an int, as are chargeRentNotReturned and
	 * chargeWashesPack, so each can carry more than two states.
	 */
	private int chargeWashesOnlyForCOG;
	private int minimumTurnAround;
	/**
	 * Holds its own Product reference, separate from the one in ContractProduct, and setting one
	 * leaves the other unchanged.
	 */
	private Product product;
	private boolean changesPerWeek;
	private boolean chargeLossForPool;
	/**
	 * Pool loss is a boolean plus a day count, and the count is kept even when the boolean is
	 * false.
	 */
	private int chargeLossUniquePoolDays;
	private boolean chargeOverUse;
	/**
	 * Stored as an int with no bounds check, so 0 or a negative count is kept as given.
	 */
	private int chargeRentNoReturnPoolAfterWks;
	private int chargeRentNotReturned;
	private int chargeWashesPack;
	/**
	 * There are two compliancy codes, one general and one for pricing, and each is set
	 * independently of the other.
	 */
	private int compliancyRule;
	private int compliancyRulePricing;
	private boolean invWashBasedOnSoilCount;
	private int inventoryBillingType;
	private boolean invoiceFreqRelatedRentPrice;
	/**
	 * Minimum frequency and quantity start at 0 and are stored without bounds checks.
	 */
	private int minimumFrequency;
	private int minimumQuantity;
	/**
	 * The percentage after depreciation is a float, like those in ContractProductAddBilling, and
	 * this class does not fix the scale of the value.
	 */
	private float percentageAfterDepreciation;
	/**
	 * priceUsage is an int code, while rentPricePerFrequency and invoiceFreqRelatedRentPrice are
	 * separate booleans, and nothing here stops both from being true.
	 */
	private int priceUsage;
	private boolean rentPricePerFrequency;
	/**
	 * returnStockAllowed starts false, so an object that was never set disallows return stock.
	 */
	private boolean returnStockAllowed;

	public ContractProductBilling() {
		super();
	}

	public ContractProductBilling(long id) {
		super(id);
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public int getChargeWashesOnlyForCOG() {
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getMinimumTurnAround() {
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(int minimumTurnAround) {
		this.minimumTurnAround = minimumTurnAround;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeLossForPool() {
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool) {
		this.chargeLossForPool = chargeLossForPool;
	}

	public int getChargeLossUniquePoolDays() {
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public boolean isChargeOverUse() {
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse) {
		this.chargeOverUse = chargeOverUse;
	}

	public int getChargeRentNoReturnPoolAfterWks() {
		return chargeRentNoReturnPoolAfterWks;
	}

	public void setChargeRentNoReturnPoolAfterWks(int chargeRentNoReturnPoolAfterWks) {
		this.chargeRentNoReturnPoolAfterWks = chargeRentNoReturnPoolAfterWks;
	}

	public int getChargeRentNotReturned() {
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned) {
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public int getChargeWashesPack() {
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack) {
		this.chargeWashesPack = chargeWashesPack;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public int getCompliancyRulePricing() {
		return compliancyRulePricing;
	}

	public void setCompliancyRulePricing(int compliancyRulePricing) {
		this.compliancyRulePricing = compliancyRulePricing;
	}

	public boolean isInvWashBasedOnSoilCount() {
		return invWashBasedOnSoilCount;
	}

	public void setInvWashBasedOnSoilCount(boolean invWashBasedOnSoilCount) {
		this.invWashBasedOnSoilCount = invWashBasedOnSoilCount;
	}

	public int getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType) {
		this.inventoryBillingType = inventoryBillingType;
	}

	public boolean isInvoiceFreqRelatedRentPrice() {
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice) {
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public int getMinimumFrequency() {
		return minimumFrequency;
	}

	public void setMinimumFrequency(int minimumFrequency) {
		this.minimumFrequency = minimumFrequency;
	}

	public int getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public float getPercentageAfterDepreciation() {
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation) {
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public int getPriceUsage() {
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage) {
		this.priceUsage = priceUsage;
	}

	public boolean isRentPricePerFrequency() {
		return rentPricePerFrequency;
	}

	public void setRentPricePerFrequency(boolean rentPricePerFrequency) {
		this.rentPricePerFrequency = rentPricePerFrequency;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed) {
		this.returnStockAllowed = returnStockAllowed;
	}
}
