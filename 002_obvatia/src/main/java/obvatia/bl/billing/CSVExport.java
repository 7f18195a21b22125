/*
 * Holds one export row as plain fields behind getter and setter pairs, grouped by
 * csvExportSessionNo and carrying its own csvExportType and csvFileSeparator. Amount, price,
 * quantity, the two percentages, week and year are Strings, while customer, client and invoice
 * numbers mix String and long. No method formats, parses or checks anything, so each row reads
 * back exactly as it was set, and whoever fills the rows fixes the text format.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of a CSV export of billing data (customer, client, delivery note, activity and amounts), kept per export session.
 */
public class CSVExport extends PersistentObject {

    /**
     * Fixed serial version; changing it makes rows serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * activityCode and activityDesc are plain Strings, not a reference to an Activity object, so
     * the row keeps whatever text it was given.
     */
    private String activityCode;
    private String activityDesc;
    private String adminNumber;
    /**
     * Text, not a number, so sorting or summing these rows needs parsing; for example, "10.5"
     * sorts before "9.75" as text.
     */
    private String amount;
    /**
     * Customer numbers here are Strings while clientNumber is a long, so a leading zero survives
     * in billToCustomerNo but not in clientNumber.
     */
    private String billToCustomerNo;
    private BusinessUnit businessUnit;
    private String clientCategoryCode;
    /**
     * Unset long fields read as 0, which cannot be told apart from a real value of 0.
     */
    private long clientDeliveryNoteNumber;
    /**
     * clientCategoryCode and clientInvoiceCategoryCode are separate free strings; one is not
     * derived from the other.
     */
    private String clientInvoiceCategoryCode;
    private String clientName;
    private long clientNumber;
    private String clientRemark;
    private String clientSignal;
    private String code;
    /**
     * costcenterCode and costcenterName are stored separately with no lookup, so they can
     * disagree.
     */
    private String costcenterCode;
    private String costcenterName;
    private String costspecificationCode;
    private String costspecificationDescription;
    /**
     * creationTimestamp and exportTimestamp are separate; setting exported sets neither of them,
     * nor do they set exported.
     */
    private Timestamp creationTimestamp;
    /**
     * This class does not generate the session number; the caller assigns it, and it reads 0 until
     * then.
     */
    private long csvExportSessionNo;
    /**
     * int with no range check; this class gives its values no meaning.
     */
    private int csvExportType;
    /**
     * Kept per row, so rows of one session can carry different separators unless the caller sets
     * them alike; a string of any length is accepted.
     */
    private String csvFileSeparator;
    private String delToCustomerName;
    private String delToCustomerNo;
    private String description;
    /**
     * Like taxpercentage, a String with no range check or fixed notation.
     */
    private String discountpercentage;
    /**
     * startDate and endDate are independent; nothing checks that the start is not after the end.
     */
    private Date endDate;
    private Timestamp exportTimestamp;
    private boolean exported;
    private String finishingmethodDescription;
    /**
     * invoiceHeader and invoiceNo are set separately; nothing keeps the number equal to the one of
     * the referenced header.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * The line type code and description are stored independently, with no lookup between them.
     */
    private String invoiceLineTypeCode;
    private String invoiceLineTypeDesc;
    private String invoiceNo;
    /**
     * lineNumber is a long with no uniqueness or ordering check within a session.
     */
    private long lineNumber;
    private String price;
    /**
     * Unlike price, this is a long; the two are not derived from each other here.
     */
    private long priceInBetweenTable;
    /**
     * Stored as free text with no format check.
     */
    private String publicServiceNumber;
    private String quantity;
    private String registrationunitCode;
    private String sizeDescription;
    private Date startDate;
    private String taxpercentage;
    /**
     * wearerName and wearerNumber are both Strings, so a wearer number keeps any leading zeros or
     * letters it was given.
     */
    private String wearerName;
    private String wearerNumber;
    /**
     * week and year are Strings, so "5" and "05" are different values, and nothing normalizes
     * them.
     */
    private String week;
    private String year;

    public CSVExport() {
        super();
    }

    public CSVExport(long id) {
        super(id);
    }

    public String getActivityCode() {
        return activityCode;
    }

    public void setActivityCode(String activityCode) {
        this.activityCode = activityCode;
    }

    public String getActivityDesc() {
        return activityDesc;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBillToCustomerNo() {
        return billToCustomerNo;
    }

    public void setBillToCustomerNo(String billToCustomerNo) {
        this.billToCustomerNo = billToCustomerNo;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getClientCategoryCode() {
        return clientCategoryCode;
    }

    public void setClientCategoryCode(String clientCategoryCode) {
        this.clientCategoryCode = clientCategoryCode;
    }

    public long getClientDeliveryNoteNumber() {
        return clientDeliveryNoteNumber;
    }

    public void setClientDeliveryNoteNumber(long clientDeliveryNoteNumber) {
        this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
    }

    public String getClientInvoiceCategoryCode() {
        return clientInvoiceCategoryCode;
    }

    public void setClientInvoiceCategoryCode(String clientInvoiceCategoryCode) {
        this.clientInvoiceCategoryCode = clientInvoiceCategoryCode;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getClientRemark() {
        return clientRemark;
    }

    public void setClientRemark(String clientRemark) {
        this.clientRemark = clientRemark;
    }

    public String getClientSignal() {
        return clientSignal;
    }

    public void setClientSignal(String clientSignal) {
        this.clientSignal = clientSignal;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCostcenterCode() {
        return costcenterCode;
    }

    public void setCostcenterCode(String costcenterCode) {
        this.costcenterCode = costcenterCode;
    }

    public String getCostcenterName() {
        return costcenterName;
    }

    public void setCostcenterName(String costcenterName) {
        this.costcenterName = costcenterName;
    }

    public String getCostspecificationCode() {
        return costspecificationCode;
    }

    public void setCostspecificationCode(String costspecificationCode) {
        this.costspecificationCode = costspecificationCode;
    }

    public String getCostspecificationDescription() {
        return costspecificationDescription;
    }

    public void setCostspecificationDescription(String costspecificationDescription) {
        this.costspecificationDescription = costspecificationDescription;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        // Stores the caller's Timestamp instance itself, not a copy, and the getter hands that
        // same instance back.
        this.creationTimestamp = creationTimestamp;
    }

    public long getCsvExportSessionNo() {
        return csvExportSessionNo;
    }

    public void setCsvExportSessionNo(long csvExportSessionNo) {
        this.csvExportSessionNo = csvExportSessionNo;
    }

    public int getCsvExportType() {
        return csvExportType;
    }

    public void setCsvExportType(int csvExportType) {
        this.csvExportType = csvExportType;
    }

    public String getCsvFileSeparator() {
        return csvFileSeparator;
    }

    public void setCsvFileSeparator(String csvFileSeparator) {
        this.csvFileSeparator = csvFileSeparator;
    }

    public String getDelToCustomerName() {
        return delToCustomerName;
    }

    public void setDelToCustomerName(String delToCustomerName) {
        this.delToCustomerName = delToCustomerName;
    }

    public String getDelToCustomerNo() {
        return delToCustomerNo;
    }

    public void setDelToCustomerNo(String delToCustomerNo) {
        this.delToCustomerNo = delToCustomerNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscountpercentage() {
        return discountpercentage;
    }

    public void setDiscountpercentage(String discountpercentage) {
        this.discountpercentage = discountpercentage;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Timestamp getExportTimestamp() {
        return exportTimestamp;
    }

    public void setExportTimestamp(Timestamp exportTimestamp) {
        // Does not change exported, so both setters are needed to record an export.
        this.exportTimestamp = exportTimestamp;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public String getFinishingmethodDescription() {
        return finishingmethodDescription;
    }

    public void setFinishingmethodDescription(String finishingmethodDescription) {
        this.finishingmethodDescription = finishingmethodDescription;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getInvoiceLineTypeCode() {
        return invoiceLineTypeCode;
    }

    public void setInvoiceLineTypeCode(String invoiceLineTypeCode) {
        this.invoiceLineTypeCode = invoiceLineTypeCode;
    }

    public String getInvoiceLineTypeDesc() {
        return invoiceLineTypeDesc;
    }

    public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc) {
        this.invoiceLineTypeDesc = invoiceLineTypeDesc;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        // Accepts any long, including 0 and negative values.
        this.lineNumber = lineNumber;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        // Stores the text as given; null is accepted and read back as null.
        this.price = price;
    }

    public long getPriceInBetweenTable() {
        return priceInBetweenTable;
    }

    public void setPriceInBetweenTable(long priceInBetweenTable) {
        this.priceInBetweenTable = priceInBetweenTable;
    }

    public String getPublicServiceNumber() {
        return publicServiceNumber;
    }

    public void setPublicServiceNumber(String publicServiceNumber) {
        this.publicServiceNumber = publicServiceNumber;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getRegistrationunitCode() {
        return registrationunitCode;
    }

    public void setRegistrationunitCode(String registrationunitCode) {
        this.registrationunitCode = registrationunitCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getTaxpercentage() {
        return taxpercentage;
    }

    public void setTaxpercentage(String taxpercentage) {
        this.taxpercentage = taxpercentage;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(String wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        // No check on length or digits; any string, including null, is stored.
        this.year = year;
    }

}
