/*
 * Holds the per-contract settings that a contract's products are read against, as a mutable
 * serializable bean. The one-argument constructor fixes only the contract key, and setters fill
 * every other value with no validation or derivation. Since equals is not overridden, two
 * instances are equal only when they are the same object.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Contract for contract product data (transfer object).
 */
public class DTOContractForContractProduct implements Serializable {

	/**
	 * Kept at 1L, so Java serialization decides compatibility field by field. Adding a field still
	 * reads older streams, but removing one or changing its type can make them fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private boolean allowAutomaticSales;
	/**
	 * An int here, while DTOCustomerContractCompliancy keeps a field of the same name as a
	 * boolean, so copying between the two needs an explicit conversion in whichever direction it
	 * runs.
	 */
	private int chargeLossForPoolItems;
	private int chargeLossForUniquePoolDays;
	private int customerRelated;
	private boolean internetOrdering;
	private boolean merchandiseBuyoutCharge;
	private boolean soilCount;
	private boolean splitInvoicesPerActivity;
	private long contractID;

	/**
	 * Leaves contractID at 0, every flag false and every int at 0 until setters run.
	 */
	public DTOContractForContractProduct() {
	}

	/**
	 * Sets only the key; the flags and counts keep their defaults.
	 */
	public DTOContractForContractProduct(long contractID) {
		this.contractID = contractID;
	}

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public int getChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays() {
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isInternetOrdering() {
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public boolean isSoilCount() {
		return soilCount;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}
}
