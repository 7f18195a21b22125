package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.dal.IPersistenceDelegate;

/**
 * Tax definitions per invoice line type of a customer.
 */
public interface IPDCustomerInvLineTypeTaxDef extends IPersistenceDelegate<CustomerInvLineTypeTaxDef> {
}
