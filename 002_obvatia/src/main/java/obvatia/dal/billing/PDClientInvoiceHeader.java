package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the invoices of residential clients: invoice headers (table
 * INVOICEHEADER) with a client part (table INVOICEHEADERCLIENT). They are numbered from a sequence
 * of their own per business unit (SEQ_CLIENTINVOICE_ + unit code, through getInvoiceNumber), apart from
 * the customer invoices.
 */
@Repository
public final class PDClientInvoiceHeader extends PDGenericInvoiceHeader implements IPDClientInvoiceHeader {

    /** Only headers with a client part. */
    private static final String CLIENT_INVOICES =
        "exists (select 1 from INVOICEHEADERCLIENT IHC where IHC.invoiceheader_id = IH.invoiceheader_id)";

    public PDClientInvoiceHeader() {
        super("SEQ_CLIENTINVOICE_", 1);
    }

    /**
     * The client invoice headers matching the criteria, sorted by the order expression (a column
     * of the header or a sort key of the invoice headers; none: by invoice number), only those of a
     * route control when onlyWithRouteControl is set.
     */
    @Override
    public ArrayList getCollection(final SelectionCriteria sc, final String orderBy, final boolean onlyWithRouteControl)
            throws ServerArchipelException {
        // IH is the header alias the inherited query uses. The route control filter only narrows
        // the client invoices.
        final String condition = CLIENT_INVOICES + (onlyWithRouteControl ? " and IH.routecontrol_id is not null" : "");
        // A null or blank orderBy falls back to the invoice number.
        return getCollection(sc, orderBy != null && !orderBy.trim().isEmpty() ? orderBy : "invoicenumber", true, null, true, 2, false,
            condition, Boolean.FALSE);
    }
}
