package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Market segment of the customer data, as loaded and stored by its persistence delegate.
 */
public class MarketSegment extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is kept as given, with no trimming or case change, so matching depends on how
	 * callers store it.
	 */
	private String code;

	public MarketSegment() {
		super();
	}

	public MarketSegment(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
