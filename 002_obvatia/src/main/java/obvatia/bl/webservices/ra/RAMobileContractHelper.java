package obvatia.bl.webservices.ra;

import obvatia.bl.contract.IContractImageCareGroupFields;

/**
 * Translates the insurance codes of contract products into the insurance type codes sent to the
 * Route Assistant app.
 */
public final class RAMobileContractHelper {

	/** budget protection given as a specific percentage (merchandise type 1) */
	public static final String BP_PERCENTAGE = "BP_PERCENTAGE";
	/** budget protection price component 1 */
	public static final String BP_MAINTENANCE = "BP_MAINTENANCE";
	/** budget protection price component 2 */
	public static final String BP_SETUP = "BP_SETUP";
	/** budget protection price component 3 */
	public static final String BP_LOSS = "BP_LOSS";
	/** budget protection price component 4 */
	public static final String BP_REPAIR = "BP_REPAIR";

	/** prefix of the image care codes; the covered fields follow, e.g. IC_REPAIR_MAINTENANCE */
	public static final String IC_PREFIX = "IC";

	/**
	 * Only static helpers, so there are no instances.
	 */
	private RAMobileContractHelper() {
	}

	/**
	 * Returns the code of a budget protection price component (0 = specific percentage,
	 * 1 = maintenance, 2 = setup, 3 = loss, 4 = repair). Another value is returned as its number.
	 */
	public static String getInsuranceTypeCodeForBudgetProtection(int priceComponent) {
		// Unknown components are passed on as their number, e.g. 7 gives "7".
		switch (priceComponent) {
		case 0:
			return BP_PERCENTAGE;
		case 1:
			return BP_MAINTENANCE;
		case 2:
			return BP_SETUP;
		case 3:
			return BP_LOSS;
		case 4:
			return BP_REPAIR;
		default:
			return String.valueOf(priceComponent);
		}
	}

	/**
	 * Returns the code of an image care value: "IC" followed by the covered fields
	 * (see {@link IContractImageCareGroupFields.FIELDS}), e.g. 5 gives IC_REPAIR_MAINTENANCE.
	 * A value that covers no field gives "IC_NONE".
	 */
	public static String getInsuranceTypeCodeForImageCare(int imageCare) {
		StringBuilder code = new StringBuilder(IC_PREFIX);
		boolean any = false;
		// Field names are appended in the declaration order of FIELDS, whatever their bit values.
		for (IContractImageCareGroupFields.FIELDS field : IContractImageCareGroupFields.FIELDS.values()) {
			if (field.isSet(imageCare)) {
				code.append('_').append(field.name());
				any = true;
			}
		}
		if (!any) {
			code.append("_NONE");
		}
		return code.toString();
	}
}
