/*
 * Holds the result of sending one invoice header to the tax authority: the header snapshot that
 * was sent, the status and error code returned, a free-text message, the request and transaction
 * identifiers, and a one-character persistence flag. The class only stores these values and
 * enforces no rules between them.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.dto.billing.DTOInvoiceHeaderForTaxExport;

/**
 * Invoice exported to the tax authority.
 */
public class InvoiceHeaderTaxExport extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * The setter stores the caller's object by reference, so later changes to that snapshot show
     * through this field.
     */
    private DTOInvoiceHeaderForTaxExport dtoInvoiceHeader;
    private String errorCode;
    /**
     * Stored as a bare int that starts at 0, so a status of 0 cannot be told apart from a status
     * that was never written.
     */
    private int exportStatus;
    private String message;
    private String requestNumber;
    private String transactionID;
    /**
     * Holds the char zero value until setDbFlag is called.
     */
    private char dbFlag;

    public InvoiceHeaderTaxExport() {
        super();
    }

    public InvoiceHeaderTaxExport(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public DTOInvoiceHeaderForTaxExport getDtoInvoiceHeader() {
        return dtoInvoiceHeader;
    }

    public void setDtoInvoiceHeader(DTOInvoiceHeaderForTaxExport dtoInvoiceHeader) {
        this.dtoInvoiceHeader = dtoInvoiceHeader;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(int exportStatus) {
        this.exportStatus = exportStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

}
