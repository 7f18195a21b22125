package obvatia.dto.la;

import java.io.Serializable;

/**
 * One configuration setting (code and value) sent to the Linen Assistant app.
 */
public class LAConfigurationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String value;

	public LAConfigurationDTO() {
	}

	/**
	 * Both arguments are Strings, so swapping code and value still compiles; code comes first.
	 */
	public LAConfigurationDTO(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
