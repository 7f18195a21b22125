package obvatia.bl.customer;

/**
 * The distribution point as recorded on transactions (history link), with the link of its
 * department.
 */
public class DistributionPointLink extends DistributionPoint {

	private static final long serialVersionUID = 1L;

	/**
	 * makeDistributionPointLink leaves this null; the link carries the copied ID and number
	 * instead.
	 */
	private DistributionPoint distributionPoint;

	public DistributionPointLink() {
		super();
	}

	public DistributionPointLink(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
