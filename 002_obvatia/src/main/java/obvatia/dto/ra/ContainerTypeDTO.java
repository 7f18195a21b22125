/*
 * Mutable bean holding only a container type's numeric ID, which reads 0 until set, and its
 * description.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Container type data exchanged with the Route Assistant app.
 */
public class ContainerTypeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String description;

	public ContainerTypeDTO() {
	}

	/**
	 * getID yields the bean property ID, since a name whose first two letters are capitals keeps
	 * its case.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
