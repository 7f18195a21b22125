package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Label layout of the garment module, with the values its persistence delegate loads and stores.
 */
public class LabelLayout extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and description are null until set; the class does not check code for uniqueness.
	 */
	private String code;
	/**
	 * Plain int, stored without a range check.
	 */
	private int labelType;
	private String description;

	public LabelLayout() {
		super();
	}

	public LabelLayout(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
