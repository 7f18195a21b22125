package obvatia.dal.customer;

import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general insurance price rows.
 */
public interface IPDGeneralInsurancePrice extends IPDPOChild<GeneralInsurancePrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralInsurancePrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
