/*
 * Holds the order and delivery settings of one contract product as a flat set of booleans, ints
 * and one double, each with a plain getter and setter. Several settings are ints rather than
 * booleans, so their meaning comes from whatever code maps the numbers. This class keeps no list
 * of allowed values and stores any number it is given. A new instance has every boolean false,
 * every int 0 and the percentage 0.0.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Order and delivery (logistics) settings of a contract product. Stored under the contract
 * product ID.
 */
public class ContractProductOrderDelivery extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Any int is kept as given, with no range enforced here, so a value outside what readers
	 * expect is stored unchanged.
	 */
	private int allowReturnToStock;
	private boolean autoReplAfterLifeTime;
	/**
	 * The percentage is a double, and nothing fixes whether 50 or 0.5 means half, so callers must
	 * agree on the scale. Values below 0 or above 100 are accepted.
	 */
	private double autoSoilPercentage;
	private boolean automaticSales;
	private boolean cleanCount;
	private boolean codeUniquely;
	private int compliancyRule;
	private boolean customerRelated;
	/**
	 * The frequency is a plain int. Because 0 is both the default and a value a caller could set
	 * on purpose, the two cannot be told apart.
	 */
	private int deeDeliveryFrequency;
	private int delayedEvenExchange;
	private boolean onsiteInventoryCount;
	private boolean orderViaWeb;
	private int raggedItemAction;
	private int soilCountMethod;
	/**
	 * This flag is independent of the int delayedEvenExchange, and the class lets both be set
	 * together. Any rule that they exclude each other must live in callers.
	 */
	private boolean straightEvenExchange;

	public ContractProductOrderDelivery() {
		super();
	}

	public ContractProductOrderDelivery(long id) {
		super(id);
	}

	public int getAllowReturnToStock() {
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock) {
		this.allowReturnToStock = allowReturnToStock;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime) {
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public boolean isAutomaticSales() {
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales) {
		this.automaticSales = automaticSales;
	}

	public boolean isCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount) {
		this.cleanCount = cleanCount;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public int getDeeDeliveryFrequency() {
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency) {
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public boolean isOnsiteInventoryCount() {
		return onsiteInventoryCount;
	}

	public void setOnsiteInventoryCount(boolean onsiteInventoryCount) {
		this.onsiteInventoryCount = onsiteInventoryCount;
	}

	public boolean isOrderViaWeb() {
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb) {
		this.orderViaWeb = orderViaWeb;
	}

	public int getRaggedItemAction() {
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction) {
		this.raggedItemAction = raggedItemAction;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange) {
		this.straightEvenExchange = straightEvenExchange;
	}
}
