/*
 * Holds the description of a cart type as a mutable bean, with a constructor with or without an id
 * passed to PersistentObjectDesc and a plain getter and setter for each of its five fields, none
 * of which checks the value.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObjectDesc;

/**
 * Type of sterilizer cart, with its maximum volume and category.
 */
public class CartType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String factoryDescription;
	private boolean active;
	/**
	 * Plain int with no unit or range check here; a new instance reports 0 until it is set.
	 */
	private int maxVolume;
	private int category;

	public CartType() {
		super();
	}

	public CartType(long id) {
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
