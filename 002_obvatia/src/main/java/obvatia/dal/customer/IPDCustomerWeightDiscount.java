/*
 * Declares persistence for CustomerWeightDiscount, adding one call that stores a whole raw
 * ArrayList of discounts at once.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCustomerWeightDiscount extends IPersistenceDelegate<CustomerWeightDiscount> {

	public void storeAllCustomerWeightDiscounts(ArrayList customerWeightDiscounts) throws ServerArchipelException;
}
