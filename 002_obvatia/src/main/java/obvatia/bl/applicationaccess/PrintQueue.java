/*
 * Holds one queued label, its printing details and its charge, mostly as plain getter and setter
 * pairs. Five references (product, size definition, business unit, invoiced business unit and
 * customer) are stored as any PersistentObject. Their getters hand back the typed business object,
 * building a new one from the stored object's ID when needed. The business unit getters share one
 * helper, which also copies the code and description when the stored object carries them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A garment, emblem or OR label waiting to be printed (PRINTQUEUE) and charged.
 */
public class PrintQueue extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored on its own; nothing in this class derives it from price and quantity.
	 */
	private double amount;
	private Timestamp creationDate;
	private FinishingMethod finishingMethod;
	private long garmentSequenceNumber;
	private long invoiceHeaderID;
	private Date issueDate;
	private LabelLayout labelLayout;
	private LabelPrinter labelPrinter;
	private int labelType;
	private double price;
	private int quantity;
	private ReasonCode reasonCode;
	private String stationNumber;
	private int status;
	private SterilizationRun sterilizationRun;
	private DTONumber uniqueItem;
	private WearerEmployment wearerEmployment;
	private boolean processed;
	private String costCenterCode;
	private String costCenterDesc;
	private long invoiceNumber;
	private int printQueueType;
	/**
	 * The buffer is kept by reference, so appending to the returned buffer changes what this entry
	 * holds.
	 */
	private StringBuffer stringBufferToPrint;

	public PrintQueue() {
		super();
	}

	public PrintQueue(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(long garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public DTONumber getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(DTONumber uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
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

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public int getPrintQueueType() {
		return printQueueType;
	}

	public void setPrintQueueType(int printQueueType) {
		this.printQueueType = printQueueType;
	}

	public StringBuffer getStringBufferToPrint() {
		return stringBufferToPrint;
	}

	public void setStringBufferToPrint(StringBuffer stringBufferToPrint) {
		this.stringBufferToPrint = stringBufferToPrint;
	}


	/*
	 * In the memory saving load mode the references below hold light objects (a number or a
	 * code and description with the ID); the getters then return a business object of the right
	 * class carrying that ID (and code and description).
	 */
	private PersistentObject product;
	private PersistentObject sizeDefinition;
	private PersistentObject businessUnit;
	private PersistentObject invoicedBusinessUnit;
	private PersistentObject customer;

	public Product getProduct() {
		// A null or real Product is returned as it is; the cast is safe because instanceof has
		// already matched it.
		if (product == null || product instanceof Product) {
			return (Product) product;
		}
		// For a light object, for example a DTONumber with ID 42, this returns a new Product(42)
		// with only the ID set, and a fresh one on each call. Changes made to the returned Product
		// are therefore not kept here, and two calls never give the same instance.
		return new Product(product.getID());
	}

	/**
	 * Takes any PersistentObject, so the memory saving load can pass a light object; the
	 * conversion happens only when the getter is called.
	 */
	public void setProduct(PersistentObject product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		if (sizeDefinition == null || sizeDefinition instanceof SizeDefinition) {
			return (SizeDefinition) sizeDefinition;
		}
		// Like the product getter, only the ID is carried over, even if the stored object also has
		// a code and description.
		return new SizeDefinition(sizeDefinition.getID());
	}

	public void setSizeDefinition(PersistentObject sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public BusinessUnit getBusinessUnit() {
		return toBusinessUnit(businessUnit);
	}

	public void setBusinessUnit(PersistentObject businessUnit) {
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return toBusinessUnit(invoicedBusinessUnit);
	}

	public void setInvoicedBusinessUnit(PersistentObject invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public Customer getCustomer() {
		if (customer == null || customer instanceof Customer) {
			return (Customer) customer;
		}
		// Only the ID is copied into the new Customer; a code and description on the light object
		// are dropped.
		return new Customer(customer.getID());
	}

	public void setCustomer(PersistentObject customer) {
		this.customer = customer;
	}

	/**
	 * For example, a DTOCodeDesc with ID 7, code "BU1" and description "North" becomes a new
	 * BusinessUnit(7) with that code and description. A DTONumber with ID 7 gives only
	 * BusinessUnit(7). Null gives null.
	 */
	private static BusinessUnit toBusinessUnit(PersistentObject po) {
		if (po == null || po instanceof BusinessUnit) {
			return (BusinessUnit) po;
		}
		BusinessUnit bu = new BusinessUnit(po.getID());
		// Only a DTOCodeDesc has a code and description to copy; any other light object leaves
		// them unset on the new unit.
		if (po instanceof DTOCodeDesc) {
			bu.setCode(((DTOCodeDesc) po).getCode());
			bu.setDescription(((DTOCodeDesc) po).getDescription());
		}
		return bu;
	}

}
