/*
 * Holds one row of a label print-job list: the print queue row's ID, passed to the superclass,
 * plus flat copies of the job's own values and of the codes, descriptions and numbers of what it
 * points to, so a list can be shown without loading those objects. Every value is set and read
 * through its plain accessor pair, and nothing is derived or checked. The only required value is
 * the ID passed to the single constructor. A fresh instance holds null for each text, date and
 * timestamp, false for the processed flag and 0 for each number until a setter runs.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Label print job of the print queue as listed for the user, with the names and codes of the
 * customer, wearer, printer, layout and invoice it refers to. ID, user and timestamp are those of
 * the print queue row.
 */
public class DTOPrintQueue2 extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Creation moment including time of day, kept as a java.sql.Timestamp, whereas issueDate below
	 * is a java.sql.Date that carries only a day. The getter hands back the same mutable instance
	 * it holds, so changing that instance changes this job.
	 */
	private Timestamp creationDate;
	/**
	 * Label type of the layout.
	 */
	private int labelType;
	private boolean processed;
	private int quantity;
	/**
	 * Workstation that created the job.
	 */
	private String stationNr;
	private Date issueDate;
	private long garmentSeqNr;
	/**
	 * The customer and wearer are held as a number plus a name. Printer, layout, cost centre,
	 * reason code and invoiced BU are each held as a code plus a description. Each pair is set
	 * separately, so nothing here keeps a code matched to its description.
	 */
	private long custNr;
	private String custName;
	private String labelPrinterCode;
	private String labelPrinterDesc;
	private String labelLayoutCode;
	private String labelLayoutDesc;
	private long wearerNr;
	private String wearerFullName;
	/**
	 * Primary ID of the unique item, or of the ragged item when the job is for one.
	 */
	private String uniqueItemPrimaryID;
	/**
	 * Status stays as the raw int it was set to; no codes for it are defined here, so any meaning
	 * comes from whoever fills the object.
	 */
	private int status;
	private String invoicedBUCode;
	private String invoicedBUDesc;
	/**
	 * Amount and price are doubles, so values built from them carry binary rounding, and nothing
	 * here ties the two together or to quantity.
	 */
	private double amount;
	private double price;
	private long invoiceNr;
	private String costCenterCode;
	private String costCenterDesc;
	private String reasonCodeCode;
	private String reasonCodeDesc;

	/**
	 * Job of the print queue row with the given ID.
	 */
	public DTOPrintQueue2(long id) {
		// There is no no-argument constructor, so each job is created with its row ID, which is
		// handed on to PersistentObject.
		super(id);
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getStationNr() {
		return stationNr;
	}

	public void setStationNr(String stationNr) {
		this.stationNr = stationNr;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public long getGarmentSeqNr() {
		return garmentSeqNr;
	}

	public void setGarmentSeqNr(long garmentSeqNr) {
		this.garmentSeqNr = garmentSeqNr;
	}

	public long getCustNr() {
		return custNr;
	}

	public void setCustNr(long custNr) {
		this.custNr = custNr;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getLabelPrinterCode() {
		return labelPrinterCode;
	}

	public void setLabelPrinterCode(String labelPrinterCode) {
		this.labelPrinterCode = labelPrinterCode;
	}

	public String getLabelPrinterDesc() {
		return labelPrinterDesc;
	}

	public void setLabelPrinterDesc(String labelPrinterDesc) {
		this.labelPrinterDesc = labelPrinterDesc;
	}

	public String getLabelLayoutCode() {
		return labelLayoutCode;
	}

	public void setLabelLayoutCode(String labelLayoutCode) {
		this.labelLayoutCode = labelLayoutCode;
	}

	public String getLabelLayoutDesc() {
		return labelLayoutDesc;
	}

	public void setLabelLayoutDesc(String labelLayoutDesc) {
		this.labelLayoutDesc = labelLayoutDesc;
	}

	public long getWearerNr() {
		return wearerNr;
	}

	public void setWearerNr(long wearerNr) {
		this.wearerNr = wearerNr;
	}

	public String getWearerFullName() {
		return wearerFullName;
	}

	public void setWearerFullName(String wearerFullName) {
		this.wearerFullName = wearerFullName;
	}

	public String getUniqueItemPrimaryID() {
		return uniqueItemPrimaryID;
	}

	public void setUniqueItemPrimaryID(String uniqueItemPrimaryID) {
		this.uniqueItemPrimaryID = uniqueItemPrimaryID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getInvoicedBUCode() {
		return invoicedBUCode;
	}

	public void setInvoicedBUCode(String invoicedBUCode) {
		this.invoicedBUCode = invoicedBUCode;
	}

	public String getInvoicedBUDesc() {
		return invoicedBUDesc;
	}

	public void setInvoicedBUDesc(String invoicedBUDesc) {
		this.invoicedBUDesc = invoicedBUDesc;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getInvoiceNr() {
		return invoiceNr;
	}

	public void setInvoiceNr(long invoiceNr) {
		this.invoiceNr = invoiceNr;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getCostCenterDesc() {
		return costCenterDesc;
	}

	public void setCostCenterDesc(String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}

	public String getReasonCodeCode() {
		return reasonCodeCode;
	}

	public void setReasonCodeCode(String reasonCodeCode) {
		this.reasonCodeCode = reasonCodeCode;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public void setReasonCodeDesc(String reasonCodeDesc) {
		this.reasonCodeDesc = reasonCodeDesc;
	}
}
