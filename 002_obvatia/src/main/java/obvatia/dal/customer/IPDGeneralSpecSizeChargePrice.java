package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general spec size charge price rows.
 */
public interface IPDGeneralSpecSizeChargePrice extends IPDPOChild<GeneralSpecSizeChargePrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralSpecSizeChargePrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
