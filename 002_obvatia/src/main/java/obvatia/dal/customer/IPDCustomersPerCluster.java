package obvatia.dal.customer;

import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of the clusters a customer belongs to (children of the customer).
 */
public interface IPDCustomersPerCluster extends IPDPOChild<CustomersPerCluster> {
}
