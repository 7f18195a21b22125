package obvatia.dto.customer;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.dto.DTOCodeDesc;

/**
 * Builds light list entries from loaded general price lists.
 */
public final class DTOGeneralPriceListAssembler {

	private DTOGeneralPriceListAssembler() {
	}

	/**
	 * @param gpl a loaded general price list
	 * @return ID, code and description of the price list
	 */
	public static DTOCodeDesc createDTOGeneralPriceList(GeneralPriceList gpl) {
		// gpl must not be null. Only ID, code and description are copied; nothing else of the
		// price list is carried.
		return new DTOCodeDesc(gpl.getID(), gpl.getCode(), gpl.getDescription());
	}
}
