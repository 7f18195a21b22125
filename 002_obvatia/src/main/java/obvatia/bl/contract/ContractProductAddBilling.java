/*
 * Holds further billing settings of a contract product as independent fields. These are seasonal
 * rent with a season type, a residual value scheme with its reset rule, and soil count charging
 * given by a method, a frequency and three percentages. The int fields carry codes whose meaning
 * is not defined in this class, and no setter checks a range. Primitive fields start at 0 or
 * false, and the two references start at null.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;

/**
 * Additional billing settings of a contract product: seasonal rent, residual value and soil count
 * charging. Stored under the contract product ID.
 */
public class ContractProductAddBilling extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean chargeWashInactiveSeason;
	/**
	 * The compliancy rule is an int code, like the fields of the same name in
	 * ContractProductBilling and ContractProductBgProtection, and each class keeps its own copy.
	 */
	private int compliancyRule;
	private boolean deliverReplacementQty;
	/**
	 * The reset rule is an int, not a boolean, so it can carry more than two states.
	 */
	private int resetRVUponReissue;
	private ResidualValueScheme residualValueScheme;
	private SeasonType seasonType;
	/**
	 * Seasonal rent is an int code, kept next to seasonType and chargeWashInactiveSeason. Nothing
	 * here requires a season type to be set when seasonal rent is set.
	 */
	private int seasonalRent;
	private boolean showFOCRentOnInvoice;
	private int srcChargeRent;
	private int srcFrequency;
	private int srcMethod;
	/**
	 * The three soil count percentages are floats stored as given. Whether 50 or 0.5 means half is
	 * not fixed by this class.
	 */
	private float srcPercentageBilledQty;
	private float srcPercentageInventory;
	private float srcPercentageSoilCount;

	public ContractProductAddBilling() {
		super();
	}

	public ContractProductAddBilling(long id) {
		super(id);
	}

	public boolean isChargeWashInactiveSeason() {
		return chargeWashInactiveSeason;
	}

	public void setChargeWashInactiveSeason(boolean chargeWashInactiveSeason) {
		this.chargeWashInactiveSeason = chargeWashInactiveSeason;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public boolean isDeliverReplacementQty() {
		return deliverReplacementQty;
	}

	public void setDeliverReplacementQty(boolean deliverReplacementQty) {
		this.deliverReplacementQty = deliverReplacementQty;
	}

	public int getResetRVUponReissue() {
		return resetRVUponReissue;
	}

	public void setResetRVUponReissue(int resetRVUponReissue) {
		this.resetRVUponReissue = resetRVUponReissue;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public SeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public int getSeasonalRent() {
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent) {
		this.seasonalRent = seasonalRent;
	}

	public boolean isShowFOCRentOnInvoice() {
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice) {
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public int getSrcChargeRent() {
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent) {
		this.srcChargeRent = srcChargeRent;
	}

	public int getSrcFrequency() {
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency) {
		this.srcFrequency = srcFrequency;
	}

	public int getSrcMethod() {
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod) {
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageBilledQty() {
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty) {
		this.srcPercentageBilledQty = srcPercentageBilledQty;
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
}
