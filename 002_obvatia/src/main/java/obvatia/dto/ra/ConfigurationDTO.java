/*
 * Carries one setting as a code, a value held as a string whatever its kind, and an int value
 * type; the class stores them without converting or checking the value against the type.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * One configuration setting (code, value and value type) sent to a mobile device.
 */
public class ConfigurationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String value;
	private int valueType;

	/**
	 * Needed because declaring the three-argument constructor removes Java's implicit no-argument
	 * one, so without it new ConfigurationDTO() would not compile.
	 */
	public ConfigurationDTO() {
	}

	public ConfigurationDTO(String code, String value, int valueType) {
		this.code = code;
		this.value = value;
		this.valueType = valueType;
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

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}
}
