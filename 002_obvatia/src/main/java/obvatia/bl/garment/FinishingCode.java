/*
 * Holds a code, a sort code and an active flag on top of the PersistentObject id. The two-argument
 * constructor sets the id and code together and leaves sortCode null and active false until their
 * setters run.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Finishing code of the garment module, with the values its persistence delegate loads and stores.
 */
public class FinishingCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String sortCode;
	private boolean active;
	private String code;

	public FinishingCode() {
		super();
	}

	public FinishingCode(long id) {
		super(id);
	}

	public FinishingCode(long id, String code) {
		super(id);
		this.code = code;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
