package obvatia.dal.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of payment terms rows.
 */
public interface IPDPaymentTerms extends IPersistenceDelegate<PaymentTerms> {
}
