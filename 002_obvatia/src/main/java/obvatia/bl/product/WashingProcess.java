package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Washing process (program) used to wash a product.
 */
public class WashingProcess extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String color;
	/**
	 * Kept apart from code, so the two can differ.
	 */
	private String sortCode;

	public WashingProcess() {
		super();
	}

	public WashingProcess(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public WashingProcess(long id, String code, DescriptionObject description) {
		// Only the code and one description are filled. Color and sort code stay null until they
		// are set.
		super(id);
		this.code = code;
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
