package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general wash price rows.
 */
public interface IPDGeneralWashPrice extends IPDPOChild<GeneralWashPrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralWashPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
