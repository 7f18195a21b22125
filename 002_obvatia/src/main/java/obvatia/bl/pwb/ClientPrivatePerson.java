package obvatia.bl.pwb;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

/**
 * Client that is a private person, billed directly.
 */
public class ClientPrivatePerson extends Client {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the distribution point decides the department in getDepartmentByTypeOfClient; the
	 * delivery point plays no part in it.
	 */
	private DistributionPoint distributionPoint;
	/**
	 * Null until set; nothing here links it to the distribution point.
	 */
	private DeliveryPoint deliveryPoint;

	public ClientPrivatePerson() {
		super();
	}

	public ClientPrivatePerson(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	/**
	 * The department of the distribution point the private person is delivered at; null while
	 * no distribution point (or no department of it) is known.
	 */
	@Override
	public Department getDepartmentByTypeOfClient() {
		return distributionPoint != null ? distributionPoint.getDepartment() : null;
	}
}
