/*
 * Serializable holder for one size definition: id, size code, description and sequence number.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Size definition, as sent to the route assistant.
 */
public class SizeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String sizeCode;
	private String description;
	/**
	 * Int sequence with no uniqueness or range check here; unset sizes read 0, so several could
	 * share sequence 0.
	 */
	private int sizeSequence;

	public SizeDTO() {
	}

	/**
	 * Named getID, so JavaBeans introspection reports the property as ID.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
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
