package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Plpc service costs price of the customer data, as loaded and stored by its persistence delegate.
 */
public class PlpcServiceCostsPrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double price;

	public PlpcServiceCostsPrice() {
		super();
	}

	public PlpcServiceCostsPrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
