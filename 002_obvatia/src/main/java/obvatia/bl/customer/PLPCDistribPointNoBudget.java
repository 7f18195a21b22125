package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * PLPC distrib point no budget of the customer data, as loaded and stored by its persistence delegate.
 */
public class PLPCDistribPointNoBudget extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private char dbFlag;

	public PLPCDistribPointNoBudget() {
		super();
	}

	public PLPCDistribPointNoBudget(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
