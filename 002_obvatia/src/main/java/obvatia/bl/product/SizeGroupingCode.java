package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Size Grouping Code business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SizeGroupingCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain code and description without per-language descriptions; both are null until set.
	 */
	private String code;
	private String description;

	public SizeGroupingCode() {
		super();
	}

	public SizeGroupingCode(long id) {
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
