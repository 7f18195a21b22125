package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Location type of the garment module, with the values its persistence delegate loads and stores.
 */
public class LocationType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and factory description are separate fields, both null until set.
	 */
	private String code;
	/**
	 * Stored as given, with no link to any description that PersistentObjectDesc holds.
	 */
	private String factoryDescription;

	public LocationType() {
		super();
	}

	public LocationType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

}
