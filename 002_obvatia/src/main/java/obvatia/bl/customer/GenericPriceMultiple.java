package obvatia.bl.customer;

/**
 * Generic price multiple of the customer data, as loaded and stored by its persistence delegate.
 */
public class GenericPriceMultiple extends GenericPrice {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds no fields to GenericPrice. Both constructors only pass on to it.
	 */
	public GenericPriceMultiple() {
		super();
	}

	public GenericPriceMultiple(long id) {
		super(id);
	}
}
