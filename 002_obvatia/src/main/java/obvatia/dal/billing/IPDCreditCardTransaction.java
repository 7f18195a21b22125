/*
 * Declares the persistence contract for CreditCardTransaction records. It covers status updates,
 * remit-batch collection queries, and partial-refund ARTransaction links. Every method declares
 * ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CreditCardTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;

public interface IPDCreditCardTransaction extends IPersistenceDelegate<CreditCardTransaction> {

    /**
     * The four status overloads differ by arity. One adds a closing total amount. Another adds the
     * auth and capture IDs as Strings, and the longest adds a captured amount on top of those.
     */
    void updateCreditCardTransactionStatus(long currentCCTransactionId, int status, double arTransCloseTotalAmount) throws ServerArchipelException;

    void updateCreditCardTransactionStatus(long currentCCTransactionId, int status) throws ServerArchipelException;

    void updateCreditCardTransactionStatus(long currentCCTransactionId, int status, String authID, String captureId) throws ServerArchipelException;

    void updateCreditCardTransactionStatus(long currentCCTransactionId, int status, String authID, String captureId, double captadedAmount) throws ServerArchipelException;

    /**
     * This returns a CreditCardTransaction rather than a boolean, despite the method name.
     */
    CreditCardTransaction existCreditCardTransaction(long lngInvHeaderId) throws ServerArchipelException;

    /**
     * Fourteen positional arguments, several of them adjacent Strings or ints, so a swapped
     * argument still compiles.
     */
    void updateCreditCardTransactionInfo(long creditCardTransactionID, int status, String transactionID, String captureID, int responseCode, String responseNumber, Timestamp date, int reasonCode, String reasonDescription, String responseAuthID, String reasonName, String paymentBalance, String cardTransactionType, String strRefNum) throws ServerArchipelException;

    ArrayList getCollectionForRemitBatch(long companyID) throws ServerArchipelException;

    ArrayList getCollectionOfNewCCTForBU(long remitBatchId) throws ServerArchipelException;

    /**
     * This returns a count as a long.
     */
    long getNumberOfNewCCTInARemitBatch(long currentRemittanceID) throws ServerArchipelException;

    /**
     * The ARTransaction ID parameter is a long, even though its name begins with str.
     */
    void insertPartialRefundARTransaction(long creditCardTransactionId, long strArTransactionId) throws ServerArchipelException;

    boolean existsCollectionForRemitBatch(long remitBatchID) throws ServerArchipelException;

    ArrayList getAllPartialRefundARTransaction(long arTransactionID) throws ServerArchipelException;

}
