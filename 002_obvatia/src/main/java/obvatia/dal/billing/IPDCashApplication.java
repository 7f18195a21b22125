package obvatia.dal.billing;

import obvatia.bl.billing.CashApplication;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for cash applications (payments applied to open AR transactions).
 */
public interface IPDCashApplication extends IPersistenceDelegate<CashApplication> {

    /** Cash applications that applied the given (credit) AR transaction. */
    public ArrayList<CashApplication> getAppliedCashApplications(long arTransactionID) throws ServerArchipelException;

    /** As getAppliedCashApplications, without the refunds. */
    public ArrayList<CashApplication> getAppliedCashApplicationsNoRefund(long arTransactionID) throws ServerArchipelException;

    /** Cash applications of the AR transaction made by the payment; cashApplicationID -1 for all of them. */
    public ArrayList getCashApplicationsForSelectedPayment(long arTransactionID, long paymentID, long cashApplicationID) throws ServerArchipelException;

    /** Discount application on the debit side of the payment, null when there is none. */
    public CashApplication getDiscountDebit(long paymentID) throws ServerArchipelException;

    /** Discount application on the credit side of the AR transaction, null when there is none. */
    public CashApplication getDiscountCredit(long arTransactionID) throws ServerArchipelException;

    /** Discount applications on the credit side of the AR transaction. */
    public ArrayList<CashApplication> getDiscountCreditList(long arTransactionID) throws ServerArchipelException;

    /** Cash application of the debit transaction by the credit transaction, null when there is none. */
    public CashApplication getExistingCashApplication(long debitTransactionID, long creditTransactionID) throws ServerArchipelException;

    /** Cash application of the write-off transaction on the AR transaction, null when there is none. */
    public CashApplication getWriteOffCashApplicationTransaction(long arTransactionID, long writeOffTransactionID, boolean credit) throws ServerArchipelException;

}
