package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Country postal info of the customer data, as loaded and stored by its persistence delegate.
 */
public class CountryPostalInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public CountryPostalInfo() {
		super();
	}

	public CountryPostalInfo(long id) {
		super(id);
	}
}
