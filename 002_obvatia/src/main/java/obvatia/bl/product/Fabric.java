package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Fabric a product is made of.
 */
public class Fabric extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean usedForEmblem;

	public Fabric() {
		super();
	}

	public Fabric(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public Fabric(long id, String code, DescriptionObject description) {
		// Only id, code and one description are filled. usedForEmblem stays false.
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

	public boolean isUsedForEmblem() {
		return usedForEmblem;
	}

	public void setUsedForEmblem(boolean usedForEmblem) {
		this.usedForEmblem = usedForEmblem;
	}
}
