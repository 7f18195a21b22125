/*
 * Plain data holder for a batch color: a number, a description, an active flag and a screen color
 * string, each read and written through its own getter and setter with no checks or conversion.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Color of a batch, shown on screens and labels to tell batches apart.
 */
public class BatchColor extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int batchColorNumber;
	private String description;
	/**
	 * The flag is only stored here; this class does nothing different for an inactive color, so
	 * any filtering is up to callers.
	 */
	private boolean active;
	private String screenColor;

	public BatchColor() {
		super();
	}

	public BatchColor(long id) {
		super(id);
	}

	public int getBatchColorNumber() {
		return batchColorNumber;
	}

	public void setBatchColorNumber(int batchColorNumber) {
		this.batchColorNumber = batchColorNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getScreenColor() {
		return screenColor;
	}

	public void setScreenColor(String screenColor) {
		this.screenColor = screenColor;
	}
}
