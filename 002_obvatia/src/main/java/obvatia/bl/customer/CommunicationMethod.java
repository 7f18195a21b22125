package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Communication method of the customer data, as loaded and stored by its persistence delegate.
 */
public class CommunicationMethod extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * The field is not called "default" because that is a Java keyword; the accessors still read
	 * isDefault and setDefault.
	 */
	private boolean defaultValue;

	public CommunicationMethod() {
		super();
	}

	public CommunicationMethod(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}
}
