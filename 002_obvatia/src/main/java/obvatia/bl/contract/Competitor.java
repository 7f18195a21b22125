package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Competitor of the laundry, referred to as the party a contract or customer was won from or lost
 * to.
 */
public class Competitor extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and description are stored unchecked. A contract refers to a competitor as its gain or
	 * lost competitor.
	 */
	private String code;
	private String description;

	public Competitor() {
		super();
	}

	public Competitor(long id) {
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
