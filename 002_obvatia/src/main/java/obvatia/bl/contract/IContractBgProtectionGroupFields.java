package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

/**
 * Fields of the contract product budget protection (group 14) attribute group, as used by the compliancy checks. The
 * field names are the column names of the group in the compliancy queries; their labels come
 * from the ContractComponents_Res bundle.
 */
public interface IContractBgProtectionGroupFields {

	/**
	 * Bundle holding the labels of the fields.
	 */
	String BUNDLE_NAME = "ContractComponents_Res";

	/**
	 * Label of the field in the default language; a field without label gives its name.
	 */
	static String getFieldLabel(String fieldName) {
		// A null name gives an empty label instead of reaching the bundle lookup.
		if (fieldName == null) {
			return "";
		}
		// The bundle is fetched on every call; nothing is cached here.
		return ABSResourceBundle.getBundle(BUNDLE_NAME).getString(fieldName);
	}
}
