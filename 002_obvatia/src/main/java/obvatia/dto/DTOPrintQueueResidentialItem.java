package obvatia.dto;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Label print job of a residential item as listed for the user, with the client, printer, layout
 * and invoicing data it refers to. ID, user and timestamp are those of the queue row.
 */
public class DTOPrintQueueResidentialItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Date and time of day of the queue row, as a Timestamp.
	 */
	private Timestamp creationDate;
	/**
	 * False by default, so a job built without setProcessed reads as not processed.
	 */
	private boolean processed;
	private int quantity;
	/**
	 * Workstation that created the job.
	 */
	private String stationNr;
	/**
	 * Client, item, printer, layout and business unit are held as plain numbers and texts, not as
	 * objects. Changing them here changes nothing on those objects.
	 */
	private long clientNr;
	private String clientName;
	private String residentialItemPrimaryID;
	private String labelPrinterCode;
	private String labelPrinterDesc;
	private String labelLayoutCode;
	private String labelLayoutDesc;
	private String businessUnitCode;
	private String businessUnitDesc;
	/**
	 * Amount and VAT are held separately as doubles. No total is stored here, and sums over many
	 * jobs can pick up binary rounding errors.
	 */
	private double amount;
	private double vatAmount;
	/**
	 * Number of the client delivery note the job is on, 0 when none.
	 */
	private long clientDeliveryNoteNr;
	/**
	 * Number of the invoice the job is charged on, 0 when not invoiced.
	 */
	private long invoiceNr;

	/**
	 * Job of the queue row with the given ID.
	 */
	public DTOPrintQueueResidentialItem(long id) {
		// Only the ID is set; the delivery note and invoice numbers stay 0, which reads as none,
		// until set.
		super(id);
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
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

	public long getClientNr() {
		return clientNr;
	}

	public void setClientNr(long clientNr) {
		this.clientNr = clientNr;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getResidentialItemPrimaryID() {
		return residentialItemPrimaryID;
	}

	public void setResidentialItemPrimaryID(String residentialItemPrimaryID) {
		this.residentialItemPrimaryID = residentialItemPrimaryID;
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

	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public String getBusinessUnitDesc() {
		return businessUnitDesc;
	}

	public void setBusinessUnitDesc(String businessUnitDesc) {
		this.businessUnitDesc = businessUnitDesc;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getVatAmount() {
		return vatAmount;
	}

	public void setVatAmount(double vatAmount) {
		this.vatAmount = vatAmount;
	}

	public long getClientDeliveryNoteNr() {
		return clientDeliveryNoteNr;
	}

	public void setClientDeliveryNoteNr(long clientDeliveryNoteNr) {
		this.clientDeliveryNoteNr = clientDeliveryNoteNr;
	}

	public long getInvoiceNr() {
		return invoiceNr;
	}

	public void setInvoiceNr(long invoiceNr) {
		this.invoiceNr = invoiceNr;
	}
}
