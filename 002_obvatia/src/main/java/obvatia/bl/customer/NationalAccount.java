package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * National account of the customer data, as loaded and stored by its persistence delegate.
 */
public class NationalAccount extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Name and code are stored as given; neither is checked for null, empty or uniqueness here.
	 */
	private String name;
	private String code;

	public NationalAccount() {
		super();
	}

	public NationalAccount(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
