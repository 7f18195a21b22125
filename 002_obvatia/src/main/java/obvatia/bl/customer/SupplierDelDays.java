package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Supplier del days of the customer data, as loaded and stored by its persistence delegate.
 */
public class SupplierDelDays extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until set.
	 */
	private int days;

	public SupplierDelDays() {
		super();
	}

	public SupplierDelDays(long id) {
		super(id);
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
