/*
 * A bean holding a double percentage, an int setting and two boolean switches, created empty or
 * with an id and filled through setters.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Miscellaneous component of a contract: soil count, internet ordering and the automatic soil
 * percentage. Stored under the contract ID.
 */
public class ContractComponentMisc extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0.0 and is stored without a range check. It is kept even when soilCount is
	 * false, since nothing here links the two.
	 */
	private double autoSoilPercentage;
	/**
	 * A bare int with no constants here; it is 0 until set.
	 */
	private int customerRelated;
	private boolean internetOrdering;
	private boolean soilCount;

	public ContractComponentMisc() {
		super();
	}

	public ContractComponentMisc(long id) {
		super(id);
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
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

	public boolean isSoilCount() {
		return soilCount;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}
}
