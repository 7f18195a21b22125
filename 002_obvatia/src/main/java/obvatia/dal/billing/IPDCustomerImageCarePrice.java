/*
 * Declares the persistence contract for CustomerImageCarePrice, adding a typed list query driven
 * by a ProductListPerCustomer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCustomerImageCarePrice extends IPersistenceDelegate<CustomerImageCarePrice> {

    ArrayList<CustomerImageCarePrice> getAllCustomerImageCarePrices(ProductListPerCustomer plcustomer) throws ServerArchipelException;

}
