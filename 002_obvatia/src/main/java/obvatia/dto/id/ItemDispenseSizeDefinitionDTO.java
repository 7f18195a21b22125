/*
 * Holds a size definition's id, code, description and sequence number as a Serializable bean
 * populated through setters.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * Item dispense size definition data exchanged with the item dispense app.
 */
public class ItemDispenseSizeDefinitionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String sizeCode;
	private String description;
	/**
	 * Because this is an int, it holds values only up to Integer.MAX_VALUE, and it starts at 0
	 * when never set. Nothing in this class sorts or compares by it.
	 */
	private int sizeSequence;

	public ItemDispenseSizeDefinitionDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSizeSequence() {
		return sizeSequence;
	}

	public void setSizeSequence(int sizeSequence) {
		this.sizeSequence = sizeSequence;
	}
}
