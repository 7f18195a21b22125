/*
 * Declares the persistence contract for CustomerEasyCarePrice, adding a typed list query driven by
 * a ProductListPerCustomer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCustomerEasyCarePrice extends IPersistenceDelegate<CustomerEasyCarePrice> {

    ArrayList<CustomerEasyCarePrice> getAllCustomerEasyCarePrices(ProductListPerCustomer plcustomer) throws ServerArchipelException;

}
