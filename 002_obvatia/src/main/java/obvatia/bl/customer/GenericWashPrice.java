/*
 * Adds only an integer price type, which defaults to 0, to the inherited price fields.
 */
package obvatia.bl.customer;

/**
 * Base of wash prices.
 */
public class GenericWashPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private int priceType;

	public GenericWashPrice() {
		super();
	}

	public GenericWashPrice(long id) {
		super(id);
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
}
