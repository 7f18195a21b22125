package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * MIS Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class MISProduct extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;

	public MISProduct() {
		super();
	}

	public MISProduct(long id) {
		super(id);
	}

	/**
	 * Sets only id and code. No description is added, unlike the light constructors of Color and
	 * Fabric.
	 */
	public MISProduct(long id, String code) {
		super(id);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
