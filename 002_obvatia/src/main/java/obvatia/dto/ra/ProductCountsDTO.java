/*
 * Serializable holder that pairs a product code and description with a count, a finishing method
 * id and a sort address.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Product counts data exchanged with the Route Assistant app.
 */
public class ProductCountsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Primitive int, so an unset count reads as 0 and cannot be told apart from a real zero.
	 */
	private int counts;
	private String description;
	private long finishingMethodID;
	/**
	 * Stored as given; no sort order is applied inside this class.
	 */
	private String sortAddress;

	public ProductCountsDTO() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}
}
