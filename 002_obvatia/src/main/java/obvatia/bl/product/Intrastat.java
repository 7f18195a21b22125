package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Intrastat business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class Intrastat extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain String, not a description list as in PersistentObjectDesc.
	 */
	private String description;
	/**
	 * A long, so it starts at 0 and any leading zeros of the number are not kept.
	 */
	private long intrastatNumber;

	public Intrastat() {
		super();
	}

	public Intrastat(long id) {
		super(id);
	}

	public long getIntrastatNumber() {
		return intrastatNumber;
	}

	public void setIntrastatNumber(long intrastatNumber) {
		this.intrastatNumber = intrastatNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
