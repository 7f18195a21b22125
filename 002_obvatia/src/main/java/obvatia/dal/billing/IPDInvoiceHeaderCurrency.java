/*
 * Declares the child-delegate contract for invoice header currencies: the parent-ID and
 * error-message hooks for any PersistentObject, and a typed list of rows chosen by
 * SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for InvoiceHeaderCurrency
 */
public interface IPDInvoiceHeaderCurrency extends IPDPOChild<InvoiceHeaderCurrency> {

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

    /**
     * Unlike the raw lists of several sibling delegates, the result is typed, so no casts are
     * needed.
     */
    public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException;

}
