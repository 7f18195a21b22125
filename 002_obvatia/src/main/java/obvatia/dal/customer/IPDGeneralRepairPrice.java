package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general repair price rows.
 */
public interface IPDGeneralRepairPrice extends IPDPOChild<GeneralRepairPrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralRepairPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
