package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Activity (line of business such as linen or garment rental) that product groups belong to.
 */
public class Activity extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * A new activity is inactive until setActive(true) is called.
	 */
	private boolean active;
	private String code;

	public Activity() {
		super();
	}

	public Activity(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// The description is stored through addDescription under the language char 'X' with a null
		// second argument.
		addDescription(new DescriptionObject('X', null, description));
	}
}
