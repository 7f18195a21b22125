/*
 * Declares persistence for CustomerRentDiscount, adding a bulk store and a copy operation to
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDCustomerRentDiscount extends IPersistenceDelegate<CustomerRentDiscount> {

	public void storeAllCustomerRentDiscounts(ArrayList customerRentDiscounts) throws ServerArchipelException;

	/**
	 * Takes two long ids, from and then intoId, and returns a List of CustomerRentDiscount.
	 */
	public List<CustomerRentDiscount> copyCustomerRentDiscount(long from,long intoId) throws ServerArchipelException;
	
}
