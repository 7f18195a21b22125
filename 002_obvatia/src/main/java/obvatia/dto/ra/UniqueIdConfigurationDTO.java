/*
 * Serializable bean holding a unique id setting: an id, a format code, a length, string range
 * bounds and a package type. All are copied in and out unchecked.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Unique id configuration data exchanged with the Route Assistant app.
 */
public class UniqueIdConfigurationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Format and package type are raw int codes. Nothing here maps them to names or limits them.
	 */
	private int idcodeformat;
	/**
	 * Nothing here checks the length against the lengths of minRange or maxRange.
	 */
	private int length;
	/**
	 * Bounds are kept as strings, so any comparison is up to the caller. Nothing here checks that
	 * minRange is not above maxRange.
	 */
	private String maxRange;
	private String minRange;
	private int packageType;

	public UniqueIdConfigurationDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIdcodeformat() {
		return idcodeformat;
	}

	public void setIdcodeformat(int idcodeformat) {
		this.idcodeformat = idcodeformat;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getMaxRange() {
		return maxRange;
	}

	public void setMaxRange(String maxRange) {
		this.maxRange = maxRange;
	}

	public String getMinRange() {
		return minRange;
	}

	public void setMinRange(String minRange) {
		this.minRange = minRange;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}
}
