/*
 * Holds one queued residential item label, its printing details and its charge. Unlike PrintQueue,
 * every reference is stored directly as its business type, with no conversion from light objects.
 * Getters return exactly what was set, and no field is checked against another.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;

import java.sql.Timestamp;

/**
 * A residential item label waiting to be printed and charged.
 */
public class PrintQueueResidentialItem extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Client client;
	private CostCenter costCenter;
	private Timestamp creationDate;
	private InvoiceLine invoiceLine;
	private LabelLayout labelLayout;
	/**
	 * A boxed Double, so null can mean no patch price, as opposed to 0.0; unboxing it while null
	 * throws a NullPointerException.
	 */
	private Double patchPrice;
	/**
	 * An int whose values are not defined or checked in this class; it defaults to 0.
	 */
	private int patching;
	/**
	 * Also nullable, unlike the primitive amount, which defaults to 0.0 and cannot be null.
	 */
	private Double price;
	private int quantity;
	private boolean chargeable;
	private double amount;
	/**
	 * Kept as a raw ID rather than an object reference, and 0 until it is set.
	 */
	private long clientDeliveryNoteID;
	/**
	 * Held apart from businessUnit; this class never copies one into the other.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private LabelPrinter labelPrinter;
	private boolean preprinted;
	private boolean processed;
	private String stationNumber;
	/**
	 * The buffer is shared by reference; appending to the returned buffer changes this item.
	 */
	private StringBuffer stringBufferToPrint;
	private UniqueResidentialItem uniqueResidentialItem;

	public PrintQueueResidentialItem() {
		super();
	}

	public PrintQueueResidentialItem(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public Double getPatchPrice() {
		return patchPrice;
	}

	public void setPatchPrice(Double patchPrice) {
		this.patchPrice = patchPrice;
	}

	public int getPatching() {
		return patching;
	}

	public void setPatching(int patching) {
		this.patching = patching;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isChargeable() {
		return chargeable;
	}

	public void setChargeable(boolean chargeable) {
		this.chargeable = chargeable;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public long getClientDeliveryNoteID() {
		return clientDeliveryNoteID;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public boolean isPreprinted() {
		return preprinted;
	}

	public void setPreprinted(boolean preprinted) {
		this.preprinted = preprinted;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public StringBuffer getStringBufferToPrint() {
		return stringBufferToPrint;
	}

	public void setStringBufferToPrint(StringBuffer stringBufferToPrint) {
		this.stringBufferToPrint = stringBufferToPrint;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

}
