package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Phase out CPL of the customer data, as loaded and stored by its persistence delegate.
 */
public class PhaseOutCPL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; setting it changes nothing on the referenced object.
	 */
	private ProductListPerDistributionPoint phaseInPLDP;

	public PhaseOutCPL() {
		super();
	}

	public PhaseOutCPL(long id) {
		super(id);
	}

	public ProductListPerDistributionPoint getPhaseInPLDP() {
		return phaseInPLDP;
	}

	public void setPhaseInPLDP(ProductListPerDistributionPoint phaseInPLDP) {
		this.phaseInPLDP = phaseInPLDP;
	}
}
