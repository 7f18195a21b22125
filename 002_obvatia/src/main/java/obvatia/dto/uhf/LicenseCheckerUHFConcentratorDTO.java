/*
 * Serializable pair of integers, licenseExceededValue and licenseMaxValue, read and written
 * directly with no comparison between them.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * License checker UHF concentrator data (transfer object).
 */
public class LicenseCheckerUHFConcentratorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both start at 0 until set; no relation between the two is enforced.
	 */
	private int licenseExceededValue;
	private int licenseMaxValue;

	public LicenseCheckerUHFConcentratorDTO() {
	}

	public int getLicenseExceededValue() {
		return licenseExceededValue;
	}

	public void setLicenseExceededValue(int licenseExceededValue) {
		this.licenseExceededValue = licenseExceededValue;
	}

	public int getLicenseMaxValue() {
		return licenseMaxValue;
	}

	public void setLicenseMaxValue(int licenseMaxValue) {
		this.licenseMaxValue = licenseMaxValue;
	}
}
