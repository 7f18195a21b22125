package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Color a batch is sorted under; returned to the scanning station after clean counts are booked.
 */
public class SortingColor extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and description are plain fields, not per-language descriptions.
	 */
	private String code;
	private String description;
	/**
	 * Kept exactly as given; nothing here checks its format, and it is null until set.
	 */
	private String screenColor;

	public SortingColor() {
		super();
	}

	public SortingColor(long id) {
		super(id);
	}

	/**
	 * Code of the sorting color as shown to the sorting station.
	 */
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

	/**
	 * Color in which the sorting station screen shows the batch, for example "#00FF00".
	 */
	public String getScreenColor() {
		return screenColor;
	}

	public void setScreenColor(String screenColor) {
		this.screenColor = screenColor;
	}
}
