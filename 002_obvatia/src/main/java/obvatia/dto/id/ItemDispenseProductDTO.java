/*
 * Holds a product's id, description and image as a Serializable bean; no accessor checks or
 * transforms its value.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * Item dispense product data exchanged with the item dispense app.
 */
public class ItemDispenseProductDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private long id;
	/**
	 * The image is kept as a String; nothing in this class encodes, decodes or loads it.
	 */
	private String image;

	public ItemDispenseProductDTO() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
