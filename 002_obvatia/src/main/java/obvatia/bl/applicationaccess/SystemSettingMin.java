package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * The part of a system setting kept in the server's setting cache: the value already converted to
 * the setting's type and the "used as default" flag.
 * <p>
 * The stored text is converted by the type letter of the setting: 'F' Float, 'I' Integer, 'L' Long,
 * 'C' Character, 'B' Boolean (Y, true or 1), 'D' java.sql.Date (dd-MM-yyyy or yyyy-MM-dd) and 'S'
 * or any other letter String. An empty or unparsable value gives null.
 */
public class SystemSettingMin implements Serializable {

	/**
	 * Fixed at 1 so serialized cached settings stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private Object value;

	private boolean useAsDefault;

	/**
	 * Empty setting, filled through the setters.
	 */
	public SystemSettingMin() {
		super();
	}

	/**
	 * Converts the value of the system setting; a value that cannot be converted is written to the
	 * given log and kept as null.
	 */
	public SystemSettingMin(Logger errorLog, SystemSetting systemSetting) {
		// Starts from the empty state, so the flag and value below are the only things set.
		this();
		this.useAsDefault = systemSetting.isUseAsDefault();
		try {
			this.value = convert(systemSetting.getTypeOfValue(), systemSetting.getValue());
		} catch (RuntimeException | ParseException ex) {
			// With no log the failure passes silently and only the null value shows it.
			if (errorLog != null) {
				errorLog.error("Wrong value '" + systemSetting.getValue() + "' of system setting "
						+ systemSetting.getName() + " (type " + systemSetting.getTypeOfValue() + ")", ex);
			}
			this.value = null;
		}
	}

	/**
	 * The text converted to the type given by its letter.
	 */
	static Object convert(char type, String text) throws ParseException {
		// A null text gives null for every type, including 'B'.
		if (text == null) {
			return null;
		}
		// Numbers, booleans and dates use the trimmed text. 'C' and the String default keep the
		// text as stored, so a leading space stays part of the value.
		String trimmed = text.trim();
		// The type letter is matched in either case, so 'f' acts like 'F'.
		switch (Character.toUpperCase(type)) {
		case 'F':
			// A comma is read as the decimal point, so "1,5" gives 1.5f.
			return trimmed.isEmpty() ? null : Float.valueOf(trimmed.replace(',', '.'));
		case 'I':
			return trimmed.isEmpty() ? null : Integer.valueOf(trimmed);
		case 'L':
			return trimmed.isEmpty() ? null : Long.valueOf(trimmed);
		case 'C':
			return text.isEmpty() ? null : Character.valueOf(text.charAt(0));
		case 'B':
			// Never null here: an empty or unknown text gives FALSE, and only "1" counts among
			// digits.
			return Boolean.valueOf("Y".equalsIgnoreCase(trimmed) || "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed));
		case 'D':
			if (trimmed.isEmpty()) {
				return null;
			}
			// A dash as the fifth character selects year-first; anything else is parsed day-first.
			String pattern = trimmed.length() > 4 && trimmed.charAt(4) == '-' ? "yyyy-MM-dd" : "dd-MM-yyyy";
			// A new SimpleDateFormat per call, as one instance must not be shared between threads.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing: a day past the end of its month throws instead of rolling into the
			// next month.
			format.setLenient(false);
			return new Date(format.parse(trimmed).getTime());
		default:
			return text;
		}
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isUsedAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	@Override
	public String toString() {
		return value + (useAsDefault ? " (default)" : "");
	}
}
