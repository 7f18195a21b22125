package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for the currency amounts of various invoice lines.
 */
public interface IPDInvoiceLineVariousCurrency extends IPDPOChild<InvoiceLineVariousCurrency> {
}
