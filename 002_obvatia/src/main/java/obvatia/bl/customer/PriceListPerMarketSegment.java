package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Price list per market segment of the customer data, as loaded and stored by its persistence delegate.
 */
public class PriceListPerMarketSegment extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Identity only; this class has no fields of its own.
	 */
	public PriceListPerMarketSegment() {
		super();
	}

	public PriceListPerMarketSegment(long id) {
		super(id);
	}
}
