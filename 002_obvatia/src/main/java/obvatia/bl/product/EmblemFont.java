package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Emblem Font business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class EmblemFont extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A new font is inactive until setActive(true).
	 */
	private boolean active;
	/**
	 * Extends PersistentObject, not PersistentObjectDesc, so its only description is this plain
	 * String field.
	 */
	private String description;

	public EmblemFont() {
		super();
	}

	public EmblemFont(long id) {
		super(id);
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
}
