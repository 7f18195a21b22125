/*
 * Declares persistence for payment transactions: a single list query that takes SelectionCriteria
 * together with four status flags (new, corrected, error, processed) and returns a raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence operations for payment transactions.
 */
public interface IPDPaymentTransaction extends IPersistenceDelegate<PaymentTransaction> {

    public ArrayList getCollection(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException;
}
