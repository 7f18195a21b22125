package obvatia.dal.billing;

import obvatia.bl.billing.ActivityPerInvoice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for ActivityPerInvoice
 */
public interface IPDActivityPerInvoice extends IPersistenceDelegate<ActivityPerInvoice> {

}
