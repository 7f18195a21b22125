package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Contact person function of the customer data, as loaded and stored by its persistence delegate.
 */
public class ContactPersonFunction extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public ContactPersonFunction() {
		super();
	}

	public ContactPersonFunction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
