package obvatia.bl.customer;

import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

/**
 * Passes a change of a price list of a master account on to the customers that inherit their
 * price lists from it. The implementing bean is looked up by this interface.
 */
public interface InheritPriceListFromMAInterface {

	/**
	 * Adds, updates or deletes (as flagged) the inherited price list of the customers of the
	 * master account: plpcOld is the assignment before the change, plpc the one after it.
	 * Progress is reported through the callback object.
	 */
	public void inheritPriceListMA(boolean add, boolean update, boolean delete, CallbackObject callback,
			PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException;
}
