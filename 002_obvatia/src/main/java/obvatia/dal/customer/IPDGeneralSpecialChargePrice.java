package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general special charge price rows.
 */
public interface IPDGeneralSpecialChargePrice extends IPDPOChild<GeneralSpecialChargePrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralSpecialChargePrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
