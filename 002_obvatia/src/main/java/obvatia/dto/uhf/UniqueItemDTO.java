/*
 * Holds one tag's ID code and container flag; equality and hashing use only the ID code, so sets
 * and maps keep a single entry per code.
 */
package obvatia.dto.uhf;

import java.io.Serializable;
import java.util.Objects;

/**
 * Tag read by a UHF reader (equal when the ID codes are equal).
 */
public class UniqueItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idCode;
	private boolean containerTag;

	public UniqueItemDTO() {
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(boolean containerTag) {
		this.containerTag = containerTag;
	}

	/**
	 * containerTag is ignored, so code "A" flagged as container equals code "A" not flagged; two
	 * null codes are equal as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UniqueItemDTO)) {
			return false;
		}
		return Objects.equals(idCode, ((UniqueItemDTO) obj).idCode);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(idCode);
	}
}
