/*
 * Mutable record of an exchange cart, linking its container, customer, distribution point and
 * current packing note. ExchangeCartsProcessing fills packingNote when it generates a note from
 * the cart, and reuses that note while its ID is positive.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;

/**
 * Exchange cart: a container placed at a customer that is exchanged for a full one at every
 * delivery.
 */
public class ExchangeCart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A replacement can swap the container for good, so the container is not a fixed identity of
	 * the cart.
	 */
	private Container container;
	private Customer customer;
	private DistributionPoint distributionPoint;
	private PackingNote packingNote;
	private String description;

	public ExchangeCart() {
		super();
	}

	public ExchangeCart(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Shows the container's primary ID when the container and that ID are both set. Otherwise, for
	 * example for a cart with no container, it falls back to the inherited string.
	 */
	@Override
	public String toString() {
		return container != null && container.getPrimaryID() != null ? container.getPrimaryID() : super.toString();
	}
}
