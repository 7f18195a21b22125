package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for invoice line adjustments.
 */
public interface IPDInvoiceLineAdjust extends IPDPOChild<InvoiceLineAdjust> {
}
