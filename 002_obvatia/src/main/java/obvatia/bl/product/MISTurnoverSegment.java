package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * MIS Turnover Segment business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class MISTurnoverSegment extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * code is a free string with no check for null, empty or uniqueness.
	 */
	private String code;

	public MISTurnoverSegment() {
		super();
	}

	public MISTurnoverSegment(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
