/*
 * Carries one route transaction as a persistent record: links to its stop, route control,
 * transaction type, customer link, product list entries, wearer, device and invoice, plus audit
 * fields for creation, approval, import and processing. Besides these, it offers generic slots of
 * 3 dates, 2 times, 20 doubles, 16 longs and 10 strings, and this class gives none of them a fixed
 * meaning. Every accessor pair reads or writes one field directly, with no validation or derived
 * values, so any agreement between fields, such as an approval status and its timestamp, is left
 * to the callers. Numeric fields start at zero and object fields at null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Transaction of a stop of a route: delivery, pickup, order, charge or adjustment of a customer.
 */
public class RouteTransaction extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * An int with no range check; this class gives no meaning to any value, and it reads 0 until
     * set.
     */
    private int approvalStatus;
    /**
     * Null until set; setting it leaves approvalStatus and approvedBySystemUserID as they were, so
     * code recording an approval sets all three.
     */
    private Timestamp approvalTimestamp;
    /**
     * Kept as a bare long, not a user object, so 0 marks unset and cannot be told apart from a
     * real user ID of 0; creationSystemUserID and processedBySystemUserID follow the same rule.
     */
    private long approvedBySystemUserID;
    private long creationSystemUserID;
    private CustomerLink customerLink;
    /**
     * Three java.sql.Date slots that keep a calendar date only.
     */
    private Date dateValue1;
    private Date dateValue2;
    private Date dateValue3;
    /**
     * Despite the dateValue name, this slot and dateValue5 are java.sql.Time, so they take a time
     * of day and passing a java.sql.Date to their setters will not compile.
     */
    private Time dateValue4;
    private Time dateValue5;
    /**
     * A plain long, not a link to an object, so it stays 0 until set and nothing checks it against
     * the mobile device also held here.
     */
    private long deviceTransaction_ID;
    /**
     * The 20 double slots are declared in text order (1, 10 to 19, 2, 20, 3 to 9); each starts at
     * 0.0, so an unset slot reads the same as a stored zero.
     */
    private double doubleValue1;
    private double doubleValue10;
    private double doubleValue11;
    private double doubleValue12;
    private double doubleValue13;
    private double doubleValue14;
    private double doubleValue15;
    private double doubleValue16;
    private double doubleValue17;
    private double doubleValue18;
    private double doubleValue19;
    private double doubleValue2;
    private double doubleValue20;
    private double doubleValue3;
    private double doubleValue4;
    private double doubleValue5;
    private double doubleValue6;
    private double doubleValue7;
    private double doubleValue8;
    private double doubleValue9;
    private GainLostReason gainLostReason;
    private Timestamp importedTimestamp;
    private InvoiceHeader invoiceHeader;
    private InvoiceLine invoiceLine;
    /**
     * Points to another object of this same class, so transactions can hang under a master;
     * nothing here checks the link, so a walk along it ends only where it meets null.
     */
    private RouteTransaction masterRouteTransaction;
    private MobileDevice mobileDevice;
    /**
     * The 16 long slots, again in text order (1, 10 to 16, 2 to 9); each is 0 until set.
     */
    private long numberValue1;
    private long numberValue10;
    private long numberValue11;
    private long numberValue12;
    private long numberValue13;
    private long numberValue14;
    private long numberValue15;
    private long numberValue16;
    private long numberValue2;
    private long numberValue3;
    private long numberValue4;
    private long numberValue5;
    private long numberValue6;
    private long numberValue7;
    private long numberValue8;
    private long numberValue9;
    /**
     * Held apart from plpc; the two are separate references, so storing a new product list entry
     * does not move the previous one into this field.
     */
    private ProductListPerCustomer oldPlpc;
    /**
     * One of four separate timestamps (device creation, import, approval, processing); none is set
     * from another, and each stays null until its own setter runs.
     */
    private Timestamp pdaCreationTimestamp;
    private ProductListPerCustomer plpc;
    /**
     * Null until set; nothing clears it when processStatus changes, so a message from an earlier
     * run stays until it is overwritten.
     */
    private String processErrorMessage;
    private int processStatus;
    private long processedBySystemUserID;
    private Timestamp processedTimestamp;
    private ReasonCode reasonCode;
    private RouteControl routeControl;
    private RouteTransactionType routeTransactionType;
    /**
     * The array is kept by reference: the setter stores the caller's array and the getter hands
     * back that same array, so bytes changed through either side show up on both.
     */
    private byte[] signatureImage;
    private Stop stop;
    /**
     * The 10 string slots, in text order (1, 10, 2 to 9); each is null until set, so callers have
     * to tell null apart from empty text.
     */
    private String stringValue1;
    private String stringValue10;
    private String stringValue2;
    private String stringValue3;
    private String stringValue4;
    private String stringValue5;
    private String stringValue6;
    private String stringValue7;
    private String stringValue8;
    private String stringValue9;
    private Wearer wearer;
    private WearerInventory wearerInventory;
    /**
     * A long with no range check; 0 until set.
     */
    private long workOrderNumber;
    /**
     * An int with no range check; 0 until set, and nothing here turns it into dates or intervals.
     */
    private int frequency;
    /**
     * This and oldProductPrice are independent doubles; no difference is derived here, and as
     * binary doubles amounts such as 0.10 are not exact, so 0.30 minus 0.10 gives
     * 0.19999999999999998 rather than 0.20.
     */
    private double newProductPrice;
    private double oldProductPrice;
    /**
     * Plain text rather than a reference to another object; null until set.
     */
    private String qualityGradeDesc;

    /**
     * Leaves every field at its Java default and any setup of the ID to PersistentObject's
     * no-argument constructor.
     */
    public RouteTransaction() {
        super();
    }

    /**
     * Hands the ID to PersistentObject and sets nothing else, so links such as stop and
     * routeControl stay null until their setters run.
     */
    public RouteTransaction(long ID) {
        super(ID);
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    /**
     * Stores any int as given, negative values included; no move from one status to another is
     * checked.
     */
    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public Timestamp getApprovalTimestamp() {
        return approvalTimestamp;
    }

    public void setApprovalTimestamp(Timestamp approvalTimestamp) {
        this.approvalTimestamp = approvalTimestamp;
    }

    public long getApprovedBySystemUserID() {
        return approvedBySystemUserID;
    }

    public void setApprovedBySystemUserID(long approvedBySystemUserID) {
        this.approvedBySystemUserID = approvedBySystemUserID;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    /**
     * Replaces only the link held here; the customer link object itself is neither changed nor
     * told.
     */
    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public Date getDateValue1() {
        return dateValue1;
    }

    public void setDateValue1(Date dateValue1) {
        this.dateValue1 = dateValue1;
    }

    public Date getDateValue2() {
        return dateValue2;
    }

    public void setDateValue2(Date dateValue2) {
        this.dateValue2 = dateValue2;
    }

    public Date getDateValue3() {
        return dateValue3;
    }

    public void setDateValue3(Date dateValue3) {
        this.dateValue3 = dateValue3;
    }

    /**
     * Returns a java.sql.Time despite the name, or null if never set.
     */
    public Time getDateValue4() {
        return dateValue4;
    }

    public void setDateValue4(Time dateValue4) {
        this.dateValue4 = dateValue4;
    }

    public Time getDateValue5() {
        return dateValue5;
    }

    public void setDateValue5(Time dateValue5) {
        this.dateValue5 = dateValue5;
    }

    public long getDeviceTransaction_ID() {
        return deviceTransaction_ID;
    }

    public void setDeviceTransaction_ID(long deviceTransaction_ID) {
        this.deviceTransaction_ID = deviceTransaction_ID;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public double getDoubleValue10() {
        return doubleValue10;
    }

    /**
     * Like every double setter here, it accepts any value, NaN and infinities included, without a
     * check.
     */
    public void setDoubleValue10(double doubleValue10) {
        this.doubleValue10 = doubleValue10;
    }

    public double getDoubleValue11() {
        return doubleValue11;
    }

    public void setDoubleValue11(double doubleValue11) {
        this.doubleValue11 = doubleValue11;
    }

    public double getDoubleValue12() {
        return doubleValue12;
    }

    public void setDoubleValue12(double doubleValue12) {
        this.doubleValue12 = doubleValue12;
    }

    public double getDoubleValue13() {
        return doubleValue13;
    }

    public void setDoubleValue13(double doubleValue13) {
        this.doubleValue13 = doubleValue13;
    }

    public double getDoubleValue14() {
        return doubleValue14;
    }

    public void setDoubleValue14(double doubleValue14) {
        this.doubleValue14 = doubleValue14;
    }

    public double getDoubleValue15() {
        return doubleValue15;
    }

    public void setDoubleValue15(double doubleValue15) {
        this.doubleValue15 = doubleValue15;
    }

    public double getDoubleValue16() {
        return doubleValue16;
    }

    public void setDoubleValue16(double doubleValue16) {
        this.doubleValue16 = doubleValue16;
    }

    public double getDoubleValue17() {
        return doubleValue17;
    }

    public void setDoubleValue17(double doubleValue17) {
        this.doubleValue17 = doubleValue17;
    }

    public double getDoubleValue18() {
        return doubleValue18;
    }

    public void setDoubleValue18(double doubleValue18) {
        this.doubleValue18 = doubleValue18;
    }

    public double getDoubleValue19() {
        return doubleValue19;
    }

    public void setDoubleValue19(double doubleValue19) {
        this.doubleValue19 = doubleValue19;
    }

    public double getDoubleValue2() {
        return doubleValue2;
    }

    public void setDoubleValue2(double doubleValue2) {
        this.doubleValue2 = doubleValue2;
    }

    public double getDoubleValue20() {
        return doubleValue20;
    }

    public void setDoubleValue20(double doubleValue20) {
        this.doubleValue20 = doubleValue20;
    }

    public double getDoubleValue3() {
        return doubleValue3;
    }

    public void setDoubleValue3(double doubleValue3) {
        this.doubleValue3 = doubleValue3;
    }

    public double getDoubleValue4() {
        return doubleValue4;
    }

    public void setDoubleValue4(double doubleValue4) {
        this.doubleValue4 = doubleValue4;
    }

    public double getDoubleValue5() {
        return doubleValue5;
    }

    public void setDoubleValue5(double doubleValue5) {
        this.doubleValue5 = doubleValue5;
    }

    public double getDoubleValue6() {
        return doubleValue6;
    }

    public void setDoubleValue6(double doubleValue6) {
        this.doubleValue6 = doubleValue6;
    }

    public double getDoubleValue7() {
        return doubleValue7;
    }

    public void setDoubleValue7(double doubleValue7) {
        this.doubleValue7 = doubleValue7;
    }

    public double getDoubleValue8() {
        return doubleValue8;
    }

    public void setDoubleValue8(double doubleValue8) {
        this.doubleValue8 = doubleValue8;
    }

    public double getDoubleValue9() {
        return doubleValue9;
    }

    public void setDoubleValue9(double doubleValue9) {
        this.doubleValue9 = doubleValue9;
    }

    public GainLostReason getGainLostReason() {
        return gainLostReason;
    }

    /**
     * gainLostReason and reasonCode are separate fields of different types; setting one leaves the
     * other as it was.
     */
    public void setGainLostReason(GainLostReason gainLostReason) {
        this.gainLostReason = gainLostReason;
    }

    public Timestamp getImportedTimestamp() {
        return importedTimestamp;
    }

    public void setImportedTimestamp(Timestamp importedTimestamp) {
        this.importedTimestamp = importedTimestamp;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    /**
     * Stored apart from invoiceLine; nothing here checks that a line set later belongs to this
     * header.
     */
    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public RouteTransaction getMasterRouteTransaction() {
        return masterRouteTransaction;
    }

    /**
     * Passing this same object is not rejected, and no back reference is kept on the master.
     */
    public void setMasterRouteTransaction(RouteTransaction masterRouteTransaction) {
        this.masterRouteTransaction = masterRouteTransaction;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    /**
     * Stores the device object; deviceTransaction_ID is not derived from it and has to be set on
     * its own.
     */
    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public long getNumberValue1() {
        return numberValue1;
    }

    public void setNumberValue1(long numberValue1) {
        this.numberValue1 = numberValue1;
    }

    public long getNumberValue10() {
        return numberValue10;
    }

    public void setNumberValue10(long numberValue10) {
        this.numberValue10 = numberValue10;
    }

    public long getNumberValue11() {
        return numberValue11;
    }

    public void setNumberValue11(long numberValue11) {
        this.numberValue11 = numberValue11;
    }

    public long getNumberValue12() {
        return numberValue12;
    }

    public void setNumberValue12(long numberValue12) {
        this.numberValue12 = numberValue12;
    }

    public long getNumberValue13() {
        return numberValue13;
    }

    public void setNumberValue13(long numberValue13) {
        this.numberValue13 = numberValue13;
    }

    public long getNumberValue14() {
        return numberValue14;
    }

    public void setNumberValue14(long numberValue14) {
        this.numberValue14 = numberValue14;
    }

    public long getNumberValue15() {
        return numberValue15;
    }

    public void setNumberValue15(long numberValue15) {
        this.numberValue15 = numberValue15;
    }

    public long getNumberValue16() {
        return numberValue16;
    }

    public void setNumberValue16(long numberValue16) {
        this.numberValue16 = numberValue16;
    }

    public long getNumberValue2() {
        return numberValue2;
    }

    public void setNumberValue2(long numberValue2) {
        this.numberValue2 = numberValue2;
    }

    public long getNumberValue3() {
        return numberValue3;
    }

    public void setNumberValue3(long numberValue3) {
        this.numberValue3 = numberValue3;
    }

    public long getNumberValue4() {
        return numberValue4;
    }

    public void setNumberValue4(long numberValue4) {
        this.numberValue4 = numberValue4;
    }

    public long getNumberValue5() {
        return numberValue5;
    }

    public void setNumberValue5(long numberValue5) {
        this.numberValue5 = numberValue5;
    }

    public long getNumberValue6() {
        return numberValue6;
    }

    public void setNumberValue6(long numberValue6) {
        this.numberValue6 = numberValue6;
    }

    public long getNumberValue7() {
        return numberValue7;
    }

    public void setNumberValue7(long numberValue7) {
        this.numberValue7 = numberValue7;
    }

    public long getNumberValue8() {
        return numberValue8;
    }

    public void setNumberValue8(long numberValue8) {
        this.numberValue8 = numberValue8;
    }

    public long getNumberValue9() {
        return numberValue9;
    }

    public void setNumberValue9(long numberValue9) {
        this.numberValue9 = numberValue9;
    }

    public ProductListPerCustomer getOldPlpc() {
        return oldPlpc;
    }

    public void setOldPlpc(ProductListPerCustomer oldPlpc) {
        this.oldPlpc = oldPlpc;
    }

    public Timestamp getPdaCreationTimestamp() {
        return pdaCreationTimestamp;
    }

    public void setPdaCreationTimestamp(Timestamp pdaCreationTimestamp) {
        this.pdaCreationTimestamp = pdaCreationTimestamp;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public String getProcessErrorMessage() {
        return processErrorMessage;
    }

    public void setProcessErrorMessage(String processErrorMessage) {
        this.processErrorMessage = processErrorMessage;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    /**
     * Any int is kept; processedTimestamp, processedBySystemUserID and processErrorMessage are not
     * touched.
     */
    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public long getProcessedBySystemUserID() {
        return processedBySystemUserID;
    }

    public void setProcessedBySystemUserID(long processedBySystemUserID) {
        this.processedBySystemUserID = processedBySystemUserID;
    }

    public Timestamp getProcessedTimestamp() {
        return processedTimestamp;
    }

    public void setProcessedTimestamp(Timestamp processedTimestamp) {
        this.processedTimestamp = processedTimestamp;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    /**
     * Only this field changes; nothing is added to or removed from the given route control.
     */
    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public RouteTransactionType getRouteTransactionType() {
        return routeTransactionType;
    }

    public void setRouteTransactionType(RouteTransactionType routeTransactionType) {
        this.routeTransactionType = routeTransactionType;
    }

    public byte[] getSignatureImage() {
        return signatureImage;
    }

    /**
     * Null is accepted and clears the image; no size limit is applied here.
     */
    public void setSignatureImage(byte[] signatureImage) {
        this.signatureImage = signatureImage;
    }

    /**
     * Returns the stored Stop object itself, so changes made through it reach the same stop seen
     * by any other holder.
     */
    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStringValue1() {
        return stringValue1;
    }

    /**
     * An empty string and null are both kept as given; neither is turned into the other.
     */
    public void setStringValue1(String stringValue1) {
        this.stringValue1 = stringValue1;
    }

    public String getStringValue10() {
        return stringValue10;
    }

    public void setStringValue10(String stringValue10) {
        this.stringValue10 = stringValue10;
    }

    public String getStringValue2() {
        return stringValue2;
    }

    public void setStringValue2(String stringValue2) {
        this.stringValue2 = stringValue2;
    }

    public String getStringValue3() {
        return stringValue3;
    }

    public void setStringValue3(String stringValue3) {
        this.stringValue3 = stringValue3;
    }

    public String getStringValue4() {
        return stringValue4;
    }

    public void setStringValue4(String stringValue4) {
        this.stringValue4 = stringValue4;
    }

    public String getStringValue5() {
        return stringValue5;
    }

    public void setStringValue5(String stringValue5) {
        this.stringValue5 = stringValue5;
    }

    public String getStringValue6() {
        return stringValue6;
    }

    public void setStringValue6(String stringValue6) {
        this.stringValue6 = stringValue6;
    }

    public String getStringValue7() {
        return stringValue7;
    }

    public void setStringValue7(String stringValue7) {
        this.stringValue7 = stringValue7;
    }

    public String getStringValue8() {
        return stringValue8;
    }

    public void setStringValue8(String stringValue8) {
        this.stringValue8 = stringValue8;
    }

    public String getStringValue9() {
        return stringValue9;
    }

    public void setStringValue9(String stringValue9) {
        this.stringValue9 = stringValue9;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    /**
     * Held apart from wearer; nothing checks that the inventory item belongs to the wearer set
     * here.
     */
    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public double getNewProductPrice() {
        return newProductPrice;
    }

    public void setNewProductPrice(double newProductPrice) {
        this.newProductPrice = newProductPrice;
    }

    public double getOldProductPrice() {
        return oldProductPrice;
    }

    /**
     * Stores the value as given; newProductPrice is not recomputed from it.
     */
    public void setOldProductPrice(double oldProductPrice) {
        this.oldProductPrice = oldProductPrice;
    }

    public String getQualityGradeDesc() {
        return qualityGradeDesc;
    }

    /**
     * Stores the text as given, null included; no trimming or length check is applied.
     */
    public void setQualityGradeDesc(String qualityGradeDesc) {
        this.qualityGradeDesc = qualityGradeDesc;
    }
}
