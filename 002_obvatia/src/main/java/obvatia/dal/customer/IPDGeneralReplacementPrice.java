package obvatia.dal.customer;

import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.dal.IPDPOChild;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of general replacement price rows.
 */
public interface IPDGeneralReplacementPrice extends IPDPOChild<GeneralReplacementPrice> {

	/**
	 * Raw ArrayList for one general price list, product and size code.
	 */
	public ArrayList getGeneralReplPrice(long gplID, long productID, long idSizeCode) throws ServerArchipelException;

	/**
	 * Tooltip rows come from a parent price.
	 */
	public ArrayList getSizeSpecialReplacementPricesForToolTip(GeneralReplacementPrice parentPrice) throws ServerArchipelException;

	/**
	 * The price rows of the general price list, restricted by the selection criteria.
	 */
	public ArrayList<GeneralReplacementPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
}
