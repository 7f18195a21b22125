package obvatia.bl.contract;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;

import java.util.ArrayList;

/**
 * Emblem template of a contract, with the contract-specific compliancy rule and the totals of its
 * emblems and labels.
 */
public class ContractEmbTemp extends EmblemTemplate {

	private static final long serialVersionUID = 1L;

	private int compliancyRule;
	/**
	 * Owning contract kept by ID only, not as an object.
	 */
	private long contractID;
	/**
	 * Totals are stored as given; nothing here sums them from the lines.
	 */
	private double totalAmountCodeLabels;
	private double totalAmountEmblems;
	private double totalAmountNameLabels;
	private IPOPrice prepChargePrice;

	public ContractEmbTemp() {
		super();
	}

	public ContractEmbTemp(long id) {
		super(id);
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public double getTotalAmountCodeLabels() {
		return totalAmountCodeLabels;
	}

	public void setTotalAmountCodeLabels(double totalAmountCodeLabels) {
		this.totalAmountCodeLabels = totalAmountCodeLabels;
	}

	public double getTotalAmountEmblems() {
		return totalAmountEmblems;
	}

	public void setTotalAmountEmblems(double totalAmountEmblems) {
		this.totalAmountEmblems = totalAmountEmblems;
	}

	public double getTotalAmountNameLabels() {
		return totalAmountNameLabels;
	}

	public void setTotalAmountNameLabels(double totalAmountNameLabels) {
		this.totalAmountNameLabels = totalAmountNameLabels;
	}

	public IPOPrice getPrepChargePrice() {
		return prepChargePrice;
	}

	public void setPrepChargePrice(IPOPrice prepChargePrice) {
		this.prepChargePrice = prepChargePrice;
	}

	/**
	 * The lines (emblems) of the template, as loaded by the contract template line delegate.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<ContractEmbTempLine> getAllEmblems() {
		// Unchecked cast: the list must hold only ContractEmbTempLine items, or reading one fails
		// with a ClassCastException.
		return (ArrayList<ContractEmbTempLine>) super.getAllEmblems();
	}

	/**
	 * Keeps the given prices as the prices of the template, whatever the price type (the
	 * emblem template prices, type 8, are the only ones of a contract template).
	 */
	public void setAllPrices(int priceType, ArrayList prices) {
		// A null list becomes an empty one, so the template never keeps null prices; priceType is
		// ignored.
		setAllPrices(prices != null ? prices : new ArrayList());
	}
}
