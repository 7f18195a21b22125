/*
 * Declares persistence for CustomerWashDiscount, adding a bulk store and a copy operation to
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDCustomerWashDiscount extends IPersistenceDelegate<CustomerWashDiscount> {

	public void storeAllCustomerWashDiscounts(ArrayList customerWashDiscounts) throws ServerArchipelException;

	/**
	 * Takes two long ids, from and then intoId, and returns a List of CustomerWashDiscount.
	 */
	public List<CustomerWashDiscount> copyCustomerWashDiscount(long from,long intoId) throws ServerArchipelException;
}
