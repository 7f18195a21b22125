/*
 * Persistent record of one credit card transaction. It holds amounts, status codes, the
 * processor's response fields and card profile results. It links the customer, business unit,
 * invoice header, AR transaction, web user and another transaction of the same class. No method
 * here derives one field from another, so status, response and export fields change only through
 * their setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Credit card transaction sent to or received from the card processor.
 */
public class CreditCardTransaction extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Amount and refundAmount are separate doubles; nothing here keeps the refund at or below the
     * amount.
     */
    private double amount;
    /**
     * Two int status fields, approvalStatus and status, are set independently, and their codes are
     * not checked here.
     */
    private int approvalStatus;
    /**
     * Linked AR transaction; null until set.
     */
    private ARTransaction artransaction;
    /**
     * The processor's results are held as text: the authorization code, procStatus and its
     * message, and respCode and its message. Each is null until set.
     */
    private String authorizationCode;
    private BusinessUnit businessUnit;
    private String cardBrand;
    /**
     * Creation day only, as java.sql.Date.
     */
    private Date creationDate;
    private Customer customer;
    /**
     * The invoice header and customer links are independent; nothing here checks that they match.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * Null on a new object until the setter stores an export time.
     */
    private Timestamp lastExportTimestamp;
    /**
     * The merchant ID is a long number, not text.
     */
    private long merchantID;
    /**
     * Origin code as an int; its values are not checked here.
     */
    private int origin;
    /**
     * Points to another CreditCardTransaction, so records can form a chain read through
     * getOriginalTransaction; null when none is set.
     */
    private CreditCardTransaction originalTransaction;
    private String procStatus;
    private String procStatusMessage;
    /**
     * The profile number and the profile's own status and message are kept apart from the
     * transaction status fields.
     */
    private String profileNumber;
    private String profileProcStatus;
    private String profileProcStatusMsg;
    private double refundAmount;
    private String respCode;
    private String respCodeMessage;
    private Timestamp respDateTime;
    /**
     * Retry trace as a long; 0 on a new object.
     */
    private long retryTrace;
    private int status;
    /**
     * The reference number is held as text, and txRefldx beside it as an int.
     */
    private String txRefNum;
    private int txRefldx;
    /**
     * Web user link; null until set.
     */
    private WEBUser webUser;

    public CreditCardTransaction() {
        super();
    }

    public CreditCardTransaction(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public Timestamp getLastExportTimestamp() {
        return lastExportTimestamp;
    }

    public void setLastExportTimestamp(Timestamp lastExportTimestamp) {
        this.lastExportTimestamp = lastExportTimestamp;
    }

    public long getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(long merchantID) {
        this.merchantID = merchantID;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public CreditCardTransaction getOriginalTransaction() {
        return originalTransaction;
    }

    public void setOriginalTransaction(CreditCardTransaction originalTransaction) {
        this.originalTransaction = originalTransaction;
    }

    public String getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(String procStatus) {
        this.procStatus = procStatus;
    }

    public String getProcStatusMessage() {
        return procStatusMessage;
    }

    public void setProcStatusMessage(String procStatusMessage) {
        this.procStatusMessage = procStatusMessage;
    }

    public String getProfileNumber() {
        return profileNumber;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public String getProfileProcStatus() {
        return profileProcStatus;
    }

    public void setProfileProcStatus(String profileProcStatus) {
        this.profileProcStatus = profileProcStatus;
    }

    public String getProfileProcStatusMsg() {
        return profileProcStatusMsg;
    }

    public void setProfileProcStatusMsg(String profileProcStatusMsg) {
        this.profileProcStatusMsg = profileProcStatusMsg;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        // Stores the refund amount without checking it against amount.
        this.refundAmount = refundAmount;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespCodeMessage() {
        return respCodeMessage;
    }

    public void setRespCodeMessage(String respCodeMessage) {
        this.respCodeMessage = respCodeMessage;
    }

    public Timestamp getRespDateTime() {
        return respDateTime;
    }

    public void setRespDateTime(Timestamp respDateTime) {
        this.respDateTime = respDateTime;
    }

    public long getRetryTrace() {
        return retryTrace;
    }

    public void setRetryTrace(long retryTrace) {
        this.retryTrace = retryTrace;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxRefNum() {
        return txRefNum;
    }

    public void setTxRefNum(String txRefNum) {
        this.txRefNum = txRefNum;
    }

    public int getTxRefldx() {
        return txRefldx;
    }

    public void setTxRefldx(int txRefldx) {
        this.txRefldx = txRefldx;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }

}
