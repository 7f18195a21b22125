package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Size Type business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SizeType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;

	public SizeType() {
		super();
	}

	public SizeType(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public SizeType(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// Only the given description goes in; the light object carries no other languages.
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Like the list constructor, this adds to the description list rather than setting a
		// field.
		addDescription(new DescriptionObject('X', null, description));
	}
}
