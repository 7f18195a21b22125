package obvatia.ws.usaepay;

import obvatia.bl.billing.CreditCardTransaction;

import com.usaepay.api.jaxws.TransactionResponse;

import java.math.BigInteger;
import java.sql.Timestamp;

/**
 * Turns a gateway transaction response into a CreditCardTransaction holding the result fields.
 */
public class UsaEPayResponseAdapter implements IUsaEPayAdapter {

    /** Approval status of an approved transaction. */
    public static final int APPROVAL_STATUS_APPROVED = 1;

    /**
     * Approval status of a declined transaction: 3, not approved, as the settlement run
     * (ProcessCreditCardTransactionUSAEPay) counts every other result as authorized.
     */
    public static final int APPROVAL_STATUS_DECLINED = 3;

    /** Approval status of a transaction the gateway could not process: not approved either. */
    public static final int APPROVAL_STATUS_ERROR = 3;

    /**
     * Source for padding a short authorization code: "12" becomes "120000" and null becomes
     * "000000". Codes of six or more characters stay as they are.
     */
    private static final String EMPTY_AUTH_CODE = "000000";

    private final TransactionResponse response;

    public UsaEPayResponseAdapter(TransactionResponse response) {
        this.response = response;
    }

    /**
     * Result code "A" gives approval status 1, "D" and anything else 3. The reference
     * number becomes the transaction reference, the customer number the profile number, and the
     * authorization code is padded to six characters.
     */
    @Override
    public Object convert() {
        // A fresh object: only the result fields below are set, and everything else keeps its
        // defaults.
        CreditCardTransaction transaction = new CreditCardTransaction();
        // Compared with the constant first, so a null result code falls to the error branch
        // instead of throwing.
        String resultCode = response.getResultCode();
        if (TransactionResponse.RESULT_CODE_APPROVED.equals(resultCode)) {
            transaction.setApprovalStatus(APPROVAL_STATUS_APPROVED);
        } else if (TransactionResponse.RESULT_CODE_DECLINED.equals(resultCode)) {
            transaction.setApprovalStatus(APPROVAL_STATUS_DECLINED);
        } else {
            transaction.setApprovalStatus(APPROVAL_STATUS_ERROR);
        }
        transaction.setRespCode(resultCode);
        // The error text follows the result, as in "Declined: Card expired"; with no result the
        // message is the error alone, and without an error it is the result, possibly null.
        String message = response.getResult();
        if (response.getError() != null && !response.getError().isEmpty()) {
            message = (message == null ? "" : message + ": ") + response.getError();
        }
        transaction.setRespCodeMessage(message);
        transaction.setProcStatus(response.getStatusCode());
        transaction.setProcStatusMessage(response.getStatus());
        // The time of this conversion, not a time the gateway reports.
        transaction.setRespDateTime(new Timestamp(System.currentTimeMillis()));
        // Left unset when the response has no reference number.
        if (response.getRefNum() != null) {
            transaction.setTxRefNum(response.getRefNum().toString());
        }
        BigInteger batchNum = response.getBatchNum();
        // A missing batch number is stored as 0; intValue keeps only the low 32 bits of a larger
        // one.
        transaction.setTxRefldx(batchNum == null ? 0 : batchNum.intValue());
        // Left unset when the response has no customer number.
        if (response.getCustNum() != null) {
            transaction.setProfileNumber(response.getCustNum().toString());
        }
        String authCode = response.getAuthCode() == null ? "" : response.getAuthCode();
        if (authCode.length() < EMPTY_AUTH_CODE.length()) {
            authCode = authCode + EMPTY_AUTH_CODE.substring(authCode.length());
        }
        transaction.setAuthorizationCode(authCode);
        transaction.setAmount(response.getAuthAmount());
        return transaction;
    }
}
