package obvatia.dal.customer;

import obvatia.bl.customer.CustomerContainerType;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of the container types a customer uses (children of the customer; the
 * object's id is the container type's id).
 */
public interface IPDCustomerContainerType extends IPDPOChild<CustomerContainerType> {
}
