package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

import java.util.EnumMap;
import java.util.Map;

/**
 * Fields of the contract product image care attribute group. The image care value of a contract
 * product (and of a product list per customer) holds one bit per field: a set bit means the field
 * is covered. For example 5 covers repair and maintenance, 7 covers all fields.
 */
public interface IContractImageCareGroupFields {

	/**
	 * Bundle holding the labels of the fields.
	 */
	String BUNDLE_NAME = "ContractComponents_Res";

	/**
	 * The image care fields with their bit in the image care value.
	 */
	enum FIELDS {
		/**
		 * Each bit must be a distinct power of two so that fields combine without overlap. For
		 * example 6 is replacement plus maintenance.
		 */
		REPAIR("ICRepair", 1),
		REPLACEMENT("ICReplacement", 2),
		MAINTENANCE("ICMaintenance", 4);

		private final String name;
		private final int bit;

		FIELDS(String name, int bit) {
			this.name = name;
			this.bit = bit;
		}

		public String getName() {
			return name;
		}

		public int getBit() {
			return bit;
		}

		/**
		 * True when the image care value covers this field.
		 */
		public boolean isSet(int imageCareValue) {
			// Bits outside the three fields are ignored: 8 covers nothing, and -1 covers every
			// field.
			return (imageCareValue & bit) != 0;
		}
	}

	/**
	 * Expands the image care value into "Y" (covered) or "N" per field.
	 */
	static Map<FIELDS, String> getComponentValues(int imageCareValue) {
		// Every field gets an entry, in declaration order, so a value of 0 maps all three to "N".
		Map<FIELDS, String> values = new EnumMap<FIELDS, String>(FIELDS.class);
		for (FIELDS field : FIELDS.values()) {
			values.put(field, field.isSet(imageCareValue) ? "Y" : "N");
		}
		return values;
	}

	/**
	 * Label of the field in the default language; a field without label gives its name.
	 */
	static String getFieldLabel(String fieldName) {
		if (fieldName == null) {
			return "";
		}
		return ABSResourceBundle.getBundle(BUNDLE_NAME).getString(fieldName);
	}
}
