/*
 * Declares the persistence contract for ARTransaction records. It covers debit and credit lookups
 * by date or open state, payment unapply and reversal, export and processing flags, cash-delay
 * sums, and tax lookups. It also covers credit-card, POS and cash-application hooks. Most queries
 * return a raw ArrayList, so elements come back as Object and callers must cast them. The newer
 * methods return typed List<ARTransaction> or List<OpenInvoiceDTO>. Almost every method declares
 * ServerArchipelException, and the reversal methods also declare ReversePaymentException.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.OpenInvoiceDTO;
import obvatia.exceptions.ReversePaymentException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDARTransaction extends IPersistenceDelegate<ARTransaction> {

    /**
     * The four overloads are told apart by arity and by their leading IDs: a subject area, a
     * customer with an invoice header, or a subject area with an invoice header plus boolean
     * flags. The six-argument form adds includeOutStandingCredits to the five-argument one.
     */
    ArrayList getFromDateDebitARTransactions(long subjectAreaID, Date date, boolean electronialBilling, boolean includeCCPayedInvoices) throws ServerArchipelException;

    ArrayList getFromDateDebitARTransactions(long custID, Date date, long invHeaderID) throws ServerArchipelException;

    ArrayList getFromDateDebitARTransactions(long subAreaID, Date toDate, long invHeaderID, boolean isUnapplyWindow, boolean excludeCCOnReturnRefundTrans) throws ServerArchipelException;

    ArrayList getFromDateDebitARTransactions(long subAreaID, Date toDate, long invHeaderID, boolean isUnapplyWindow, boolean excludeCCOnReturnRefundTrans, boolean includeOutStandingCredits) throws ServerArchipelException;

    /**
     * This is the credit counterpart of the date-based debit lookup, with three overloads. The
     * four-argument form with an invoice header adds excludeCCOnReturnRefundTrans.
     */
    ArrayList getFromDateCreditARTransactions(long subAreaID, Date toDate, boolean electronialBilling, boolean excludeCCOnReturnRefundTrans) throws ServerArchipelException;

    ArrayList getFromDateCreditARTransactions(long subAreaID, Date toDate, long invHeaderID) throws ServerArchipelException;

    ArrayList getFromDateCreditARTransactions(long subAreaID, Date toDate, long invHeaderID, boolean excludeCCOnReturnRefundTrans) throws ServerArchipelException;

    /**
     * Five overloads build on each other: each longer form that starts with subAreaID and
     * invHeaderID adds one boolean, ending with electronicBillingOnly. Because several leading
     * arguments are plain booleans, their order matters and is not checked by type.
     */
    ArrayList getOpenDebitARTransactions(long subAreaID, boolean electronialBilling, boolean blContextOfCustomer) throws ServerArchipelException;

    ArrayList getOpenDebitARTransactions(long subAreaID, long invHeaderID) throws ServerArchipelException;

    ArrayList getOpenDebitARTransactions(long subAreaID, long invHeaderID, boolean blContextOfCustomer) throws ServerArchipelException;

    ArrayList getOpenDebitARTransactions(long subAreaID, long invHeaderID, boolean excludePaymentReversed, boolean isUnapplyWindow) throws ServerArchipelException;

    ArrayList getOpenDebitARTransactions(long subAreaID, long invHeaderID, boolean excludePaymentReversed, boolean isUnapplyWindow, boolean electronicBillingOnly) throws ServerArchipelException;

    /**
     * Unlike the debit side, open credits have a single overload and no invoice-header filter.
     */
    ArrayList getOpenCreditARTransactions(long subAreaID, boolean electronialBilling, boolean blContextOfCustomer) throws ServerArchipelException;

    /**
     * Both overloads start with two longs, but the first means subject area then invoice header,
     * and the second means invoice header then owning org. Swapping the arguments compiles without
     * complaint.
     */
    ArrayList getDebitsForCredit(long subAreaID, long invHeaderID, String glType, Date issueDate) throws ServerArchipelException;

    ArrayList getDebitsForCredit(long invHeaderID, long OwningOrgID, String glType1, Date issueDate, long invoiceType) throws ServerArchipelException;

    ArrayList getCreditsForDebit(long subAreaID) throws ServerArchipelException;

    /**
     * The second overload narrows the first by a bill-to customer ID.
     */
    ArrayList getCreditsForDebit(long subAreaID, long billToCustomerId) throws ServerArchipelException;

    ArrayList getAppliedDebits(long subAreaID, long arTransID) throws ServerArchipelException;

    /**
     * Four overloads all start with a bill-to customer ID and take a Date. The (long, long, Date,
     * boolean) form and the (long, Date, boolean) form differ only by the subject-area argument.
     */
    ArrayList getAllOpenTransactions(long billtocustomerId, long subAreaID, Date date, boolean includePayedBySpread) throws ServerArchipelException;

    ArrayList getAllOpenTransactions(long billtocustomerId, Date date, boolean includePayedBySpread) throws ServerArchipelException;

    ArrayList getAllOpenTransactions(long billtocustomerId, Date date) throws ServerArchipelException;

    /**
     * Here the second long is a customer ID, not a subject area, and two booleans follow the
     * cutoff date.
     */
    ArrayList getAllOpenTransactions(long billtocustomerId, long custID, Date cutoffDate, boolean contextOfBillTo, boolean isUnapplyWindow) throws ServerArchipelException;

    ArrayList getOutstandCashDelayTransactions(long subjectAreaId, long customerId) throws ServerArchipelException;

    void closeTransactions(ArrayList arList, InvoiceHeader header) throws ServerArchipelException;

    /**
     * The HashMap is raw, so its key and value types are not checked at compile time.
     * unapplySelectedPayment takes the same kind of map.
     */
    void unapplyPayment(long selectedPaymentId, HashMap hTransacApplyAmountNodes) throws ServerArchipelException;

    /**
     * The three reversal overloads identify the payment in different ways: by statement and
     * subject area, by transaction ID with an already inserted new transaction and a reversal
     * date, or by a pair of ARTransaction objects. Each overload declares ReversePaymentException
     * separately from ServerArchipelException.
     */
    void reversePayment(long statementID, long subAreaID, boolean electronialBilling, String message) throws ReversePaymentException, ServerArchipelException;

    void reversePayment(long arTransID, ARTransaction arTransNewlyInserted, Date dateReversal) throws ReversePaymentException, ServerArchipelException;

    void reversePayment(ARTransaction payregularARTransaction, ARTransaction payStorno, Date date, boolean excludeCCOnReturnRefundTrans, String info, boolean electronialBilling) throws ReversePaymentException, ServerArchipelException;

    /**
     * This check is keyed by statement ID, the same key the first reversePayment overload uses.
     */
    boolean isPaymentReversed(long statementId) throws ServerArchipelException;

    ArrayList getSimpleCollection(SelectionCriteria criteria, long sAreaID) throws ServerArchipelException;

    double getTaxAmount(ARTransaction tr) throws ServerArchipelException;

    double processTransaction(ARTransaction tr) throws ServerArchipelException;

    /**
     * The flag resets take a raw ArrayList of selected items. The resetExportedFlagOther overloads
     * differ only by the trailing wasProcessed flag.
     */
    void resetProcessedFlag(ArrayList transactionsList) throws ServerArchipelException;

    void resetExportedFlagOther(ArrayList selectedItems, int exportType) throws ServerArchipelException;

    void resetExportedFlagOther(ArrayList selectedItems, int exportType, boolean wasProcessed) throws ServerArchipelException;

    void resetExportedFlag(ArrayList selectedItems, boolean wasProcessed) throws ServerArchipelException;

    /**
     * This returns a double sum for the same subject area, line type and owning org IDs that
     * canCloseCashDelaysTransactions takes, so its result can be passed in there as sumCashDelays.
     */
    double getSumOfCashDelays(long subjectAreaID, long invLineTypeID, long owningOrgID) throws ServerArchipelException;

    /**
     * Besides the sum, the caller passes the list of open cash-delay lines that the check is run
     * against.
     */
    boolean canCloseCashDelaysTransactions(long subjectAreaID, long invLineTypeID, double sumCashDelays, long owningOrgID, ArrayList openCashDelayTrLines) throws ServerArchipelException;

    boolean isVATLineFIBU(long invHeaderID) throws ServerArchipelException;

    ArrayList getTaxInfoViaTurnoverGroup(ARTransLedgerAccounts tlAccounts) throws ServerArchipelException;

    ArrayList getTaxInfoLedgerAccount(ARTransLedgerAccounts ledgerAccounts) throws ServerArchipelException;

    double getNotInBalanceAmount(long invoiceHeaderId) throws ServerArchipelException;

    ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(long childInvoiceId) throws ServerArchipelException;

    ArrayList getAllForCreditCardTransaction(long creditCardTransactionID, String collectionToLoad) throws ServerArchipelException;

    ArrayList getAllOpenForInvoiceHeader(long invoiceHeaderID, String inClause) throws ServerArchipelException;

    boolean existsOpenCreditsDebits(long subAreaId, long customerId) throws ServerArchipelException;

    ArrayList getOpenDebitARTransactionsForASCIIReport(long lngAppID) throws ServerArchipelException;

    ARTransaction getLastCollectedARTransaction(long custID) throws ServerArchipelException;

    ARTransaction getLastCollectedARTransaction(long custID, boolean isCustomerARTrAuss) throws ServerArchipelException;

    void exportInvoicesToAxapta(PlantProcess MPPTexp) throws ServerArchipelException;

    /**
     * sAreaId is an int here, while other methods take subject-area IDs as long, so a long ID
     * needs an explicit cast.
     */
    ArrayList getAllChildTransactions(long parentId, int sAreaId) throws ServerArchipelException;

    ArrayList getCreditTransactionsForPosImport(Date fromDate, long posID, String posDispLabel, long debitBillToCustomerID, long debitGroupID) throws ServerArchipelException;

    ArrayList getDebitTransactionsForPosImport(long posID, long vlID, long sAreaId, long custId) throws ServerArchipelException;

    /**
     * This is the only method that returns a Customer. reportedStatementIds is a caller-supplied
     * list passed alongside the transactions.
     */
    Customer updateForTransferBillTo(ArrayList arCollection, long billToCustToTransferTo, ArrayList reportedStatementIds) throws ServerArchipelException;

    ArrayList getARTransactionViaReferenceNumber(long referenceNumber) throws ServerArchipelException;

    boolean existsARTransactionsForCustomer(long subAreaID) throws ServerArchipelException;

    ArrayList getArTransCollection(SelectionCriteria criteria, boolean electronialBilling) throws ServerArchipelException;

    /**
     * The statement number and serial number are ints, while the area and customer are long IDs.
     */
    ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long subAreaId, int statementNumber, long customerId, boolean electronialBilling, int serialNumber) throws ServerArchipelException;

    ArrayList getPaymentForUnapply(long subAreaID) throws ServerArchipelException;

    /**
     * This takes both the selected credit ID and the selected debit ID, plus a database server ID
     * that unapplyPayment does not take.
     */
    void unapplySelectedPayment(long selectedOpenCreditId, long selectedOpenDebitId, HashMap hTransacApplyAmountNodes, long databaseServerID) throws ServerArchipelException;

    ArrayList getArTransBuCollection(SelectionCriteria criteria, boolean loadVirtualCollection, ITableRowHelper thHelper, boolean electronialBilling) throws ServerArchipelException;

    /**
     * Two overloads return a long. One matches by doc number and statement number; the other
     * matches by invoice date, header, bill-to customer and document number and series.
     */
    long verifyIfAnyOtherTransactionExist(long owningOrgID, long customerID, String stringDocNumber, long msStatementNumber) throws ServerArchipelException;

    void updateAmountForOpenDiference(double dblOpenDifference, ArrayList arOpenDiferences) throws ServerArchipelException;

    ArrayList getARTransSimpleCollection(SelectionCriteria criteria) throws ServerArchipelException;

    ArrayList getARTransForAragingControl(SelectionCriteria criteria) throws ServerArchipelException;

    boolean existsARTransactions(SelectionCriteria criteria) throws ServerArchipelException;

    ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria criteria, ITableRowHelper thARTransactionsHelper, boolean electronicBilling) throws ServerArchipelException;

    ArrayList findPaymentsForStatement(long customerID) throws ServerArchipelException;

    /**
     * The second overload takes an ARTransaction in addition to the criteria.
     */
    boolean existsARTransactions(SelectionCriteria criteria, ARTransaction arTrans) throws ServerArchipelException;

    ArrayList getWriteOffTransaction(long selectedCustomerID, boolean electronicBilling) throws ServerArchipelException;

    ARTransaction getMinInfo(long arTransactionID) throws ServerArchipelException;

    void checkStatementForApply(InvoiceHeader invoice) throws ServerArchipelException ;

    ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria criteria) throws ServerArchipelException;

    long verifyIfAnyOtherTransactionExist(long owningOrganizationID, Date invoiceDate, long customerID, long invoiceHeaderID, long billToCustomerID, String documentNumber, String documentSeries) throws ServerArchipelException;

    /**
     * This takes only a boolean, no record ID or criteria, and returns nothing.
     */
    void setLockAndGetUpdateInfo(boolean lockAndGetUpdate) throws ServerArchipelException;

    ArrayList getRevenueInvoices(long owningOrgID) throws ServerArchipelException;

    /**
     * The closing date is passed as a String, not a java.sql.Date as in the other date parameters.
     */
    void updateARTransWithClosingInfo(long closingValueID, String closingDate) throws ServerArchipelException;

    void updateRemitBatchForARTrans(long currentRemittanceID, long remitBatchId) throws ServerArchipelException;

    /**
     * These return typed List<ARTransaction>. The second overload adds includeOpenCredits.
     */
    List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long customerID) throws ServerArchipelException;

    List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long customerID, boolean includeOpenCredits) throws ServerArchipelException;

    ArrayList getTaxInfo(long invoiceLineType, long owningOrgId, boolean p_usedInForeignCurrencyTransactions) throws ServerArchipelException;

    ArrayList getARTransactionForComboBox(long invoiceHeaderID) throws ServerArchipelException;

    long getMaxInvNumberForDebitsInApplyCash(ArrayList listSelectedTransactions) throws ServerArchipelException;

    long getDriverForInvoiceHeaderRoute(long invoiceHeaderId) throws ServerArchipelException;

    long getDriverForRoute(long subAreaID, Date deliveryDate) throws ServerArchipelException;

    ARAgingControlDTO getAgingAmountsForAUS(long subjectAreaId) throws ServerArchipelException;

    /**
     * The three cash-application hooks pair an ARTransaction with a CashApplication. The store
     * variant receives both the new and the old CashApplication.
     */
    void updateAfterCreateCashApplication(ARTransaction selectedARTransaction, CashApplication ca) throws ServerArchipelException;

    void updateAfterDeleteCashApplication(ARTransaction selectedTransaction, CashApplication selectedCashApplication) throws ServerArchipelException;

    void updateAfterStoreCashApplication(ARTransaction selectedARTransaction, CashApplication newCashApplication, CashApplication oldCashApplication) throws ServerArchipelException;

    ARTransaction getArTransactionForCreditCardPortal(long customerId, long previousInvoiceHeaderID, Date dateFrom, String subareaDispLabel, long invoiceHeaderId, String docNumber, boolean isDebitTrans) throws ServerArchipelException;

    long getARTransBillToCustID(long invoiceHeaderID) throws ServerArchipelException;

    List<ARTransaction> getAllArTransactionForCustomerForRa(long customerId) throws ServerArchipelException;

    List<OpenInvoiceDTO> getOpenedInvoices(List<Long> listInvoiceHeaderIds) throws ServerArchipelException;

    ARTransaction getARTransactionByID(long arTransactionID) throws ServerArchipelException;

    void updateARTransactionTotalAmount(long aRTransactionId, double newTotalAmount) throws ServerArchipelException;

    /**
     * Despite the method name, the return type is a full ARTransaction, not a numeric ID.
     */
    ARTransaction getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException;

    double getOpenCreditAmount(long selectedCrediCardTransactionARTransactionId) throws ServerArchipelException;

    double getDiscountAmount(List<Long> listpreviousInvoiceHeaderIDs) throws ServerArchipelException;

    List<ARTransaction> getOpenCreditARTransactionList(long customerID) throws ServerArchipelException;

    double getDiscountAmountART(long creditCardTransAId) throws ServerArchipelException;
}
