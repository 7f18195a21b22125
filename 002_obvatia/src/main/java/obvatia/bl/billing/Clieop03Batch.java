/*
 * Persistent record of one generated automatic-collection file in the Clieop03 format. It holds
 * where the file was written, who created it and when, the sender and currency, and the desired
 * processing date. It also records which invoices the file covers, by number range, date range and
 * business unit. It only holds values: nothing here builds the file or checks that the minimum
 * bounds lie below the maximum ones.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Batch of the automatic collection file in Clieop03 format.
 */
public class Clieop03Batch extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The batch number is text while sequenceNumber is an int; the two are set separately.
     */
    private String batchNumber;
    private long businessUnitID;
    /**
     * Creation day as java.sql.Date; creationTimeStamp keeps the moment with its time.
     */
    private Date creationDate;
    private Timestamp creationTimeStamp;
    /**
     * The creation user is stored as a numeric ID, not as a user object.
     */
    private long creationUser;
    private String currencyCode;
    private Date desiredProcessDate;
    /**
     * File name and pathName are held apart, so a full location needs both joined by the caller.
     */
    private String fileName;
    /**
     * Business units of the covered invoices are held as one String, beside the single long
     * businessUnitID.
     */
    private String invoiceBusinessUnits;
    /**
     * The invoice date and number ranges each have a minimum and a maximum. On a new object the
     * numbers default to 0 and the dates to null.
     */
    private Date maxInvoiceDate;
    private long maxInvoiceNumber;
    private Date minInvoiceDate;
    private long minInvoiceNumber;
    private String pathName;
    private String senderID;
    /**
     * Defaults to 0 until it is set.
     */
    private int sequenceNumber;
    /**
     * The test code is text, and its values are not checked here.
     */
    private String testCode;

    public Clieop03Batch() {
        super();
    }

    public Clieop03Batch(long id) {
        super(id);
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Timestamp getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Timestamp creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public long getCreationUser() {
        return creationUser;
    }

    public void setCreationUser(long creationUser) {
        this.creationUser = creationUser;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Date getDesiredProcessDate() {
        return desiredProcessDate;
    }

    public void setDesiredProcessDate(Date desiredProcessDate) {
        this.desiredProcessDate = desiredProcessDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getInvoiceBusinessUnits() {
        return invoiceBusinessUnits;
    }

    public void setInvoiceBusinessUnits(String invoiceBusinessUnits) {
        this.invoiceBusinessUnits = invoiceBusinessUnits;
    }

    public Date getMaxInvoiceDate() {
        return maxInvoiceDate;
    }

    public void setMaxInvoiceDate(Date maxInvoiceDate) {
        this.maxInvoiceDate = maxInvoiceDate;
    }

    public long getMaxInvoiceNumber() {
        return maxInvoiceNumber;
    }

    public void setMaxInvoiceNumber(long maxInvoiceNumber) {
        this.maxInvoiceNumber = maxInvoiceNumber;
    }

    public Date getMinInvoiceDate() {
        return minInvoiceDate;
    }

    public void setMinInvoiceDate(Date minInvoiceDate) {
        this.minInvoiceDate = minInvoiceDate;
    }

    public long getMinInvoiceNumber() {
        return minInvoiceNumber;
    }

    public void setMinInvoiceNumber(long minInvoiceNumber) {
        this.minInvoiceNumber = minInvoiceNumber;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getTestCode() {
        return testCode;
    }

    public void setTestCode(String testCode) {
        this.testCode = testCode;
    }

}
