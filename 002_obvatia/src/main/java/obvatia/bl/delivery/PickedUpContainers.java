/*
 * Counts the containers of one container type taken back from one customer under one route
 * control. The three references and the quantity are independent fields with no checks, so null
 * references and any int quantity are stored as given.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;

/**
 * Containers picked up at a customer by a route control.
 */
public class PickedUpContainers extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private RouteControl routeControl;
	private Customer customer;
	private ContainerType containerType;
	/**
	 * Zero or negative counts are not rejected.
	 */
	private int quantity;

	public PickedUpContainers() {
		super();
	}

	public PickedUpContainers(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
