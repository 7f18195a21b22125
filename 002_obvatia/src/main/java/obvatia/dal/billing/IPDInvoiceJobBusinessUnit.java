package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for InvoiceJobBusinessUnit
 */
public interface IPDInvoiceJobBusinessUnit extends IPDPOChild<InvoiceJobBusinessUnit> {

}
