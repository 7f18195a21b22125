package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Supply chain rule that applies to a stock definition: the preferred and fixed internal and external suppliers and the level the rule was defined on.
 */
public class DTOSupplyChainRules extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long preferredInternalSupplierID;
	private long preferredExternalSupplierID;
	/**
	 * Kept as ints; only exactly 1 reads as fixed, so 0, 2 or -1 all read as not fixed.
	 */
	private int fixedInternalSupplier;
	private int fixedExternalSupplier;
	private int specificRuleLevel;


	/**
	 * Leaves both supplier IDs at 0 and both fixed flags reading false.
	 */
	public DTOSupplyChainRules() {
		super();
	}

	public DTOSupplyChainRules(long id) {
		super(id);
	}

	/**
	 * The first argument becomes the object's id. With no setters, these values can only be set
	 * here.
	 */
	public DTOSupplyChainRules(long supplyChainRulesID, long preferredInternalSupplierID, long preferredExternalSupplierID,
			int fixedInternalSupplier, int fixedExternalSupplier, int specificRuleLevel) {
		super(supplyChainRulesID);
		this.preferredInternalSupplierID = preferredInternalSupplierID;
		this.preferredExternalSupplierID = preferredExternalSupplierID;
		this.fixedInternalSupplier = fixedInternalSupplier;
		this.fixedExternalSupplier = fixedExternalSupplier;
		this.specificRuleLevel = specificRuleLevel;
	}

	public long getPreferredInternalSupplierID() {
		return preferredInternalSupplierID;
	}

	public long getPreferredExternalSupplierID() {
		return preferredExternalSupplierID;
	}

	/**
	 * True when only the preferred internal supplier may be used.
	 */
	public boolean isFixedInternalSupplier() {
		return fixedInternalSupplier == 1;
	}

	/**
	 * True when only the preferred external supplier may be used.
	 */
	public boolean isFixedExternalSupplier() {
		return fixedExternalSupplier == 1;
	}

	public int getSpecificRuleLevel() {
		return specificRuleLevel;
	}

}
