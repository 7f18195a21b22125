package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of general rent price rows.
 */
public interface IPDGeneralRentPrice extends IPDPOChild<GeneralRentPrice> {

	/**
	 * Takes a parent price and returns a raw list.
	 */
	public ArrayList getSizeSpecialRentPricesForToolTip(GeneralRentPrice parentPrice) throws ServerArchipelException;

	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralRentPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
