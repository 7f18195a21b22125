package obvatia.dal.customer;

import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of general emblem price rows.
 */
public interface IPDGeneralEmblemPrice extends IPDPOChild<GeneralEmblemPrice> {
	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralEmblemPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
