package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general weight price rows.
 */
public interface IPDGeneralWeightPrice extends IPDPOChild<GeneralWeightPrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralWeightPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
