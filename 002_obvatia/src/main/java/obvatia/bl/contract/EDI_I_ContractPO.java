/*
 * Carries one imported purchase-order record as a flat bean on PersistentObject. It keeps
 * order-level fields (order and contract numbers, customer address, requisitioner, payment,
 * transport, notes) beside line-level fields (line numbers, item, quantity, agreed price, unit).
 * Every field has a plain getter and setter with no checks or conversions, so values come out
 * exactly as they went in. uspsOrderNumber is a String, the same type that IContractMgr's
 * getContractPOLinesAwaitingImport and deleteEDI_I_ContractPO take.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Imported (EDI) contract purchase order line, waiting to be processed into a contract purchase
 * order.
 */
public class EDI_I_ContractPO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * All String fields accept null and any length. Nothing here trims or format-checks them.
	 */
	private String aggregationCode;
	private String alternateAddrCd;
	private String attachmentFileName;
	/**
	 * The line numbers are ints, while the contract and order numbers they belong with are
	 * Strings.
	 */
	private int contractLineNumber;
	private String contractNumber;
	/**
	 * createdDate is a java.sql.Date, while importedDate is a Timestamp. Only importedDate keeps a
	 * time of day down to nanoseconds.
	 */
	private Date createdDate;
	private String customerAddressLine1;
	private String customerAddressLine2;
	private String customerAddressLine3;
	private String customerCity;
	private String customerName;
	private String customerState;
	private String customerZipCode;
	private String fedstripNumber;
	private String fileName;
	private Timestamp importedDate;
	/**
	 * itemAgreedPrice is an int, so the price is held without a fractional part. Any scaling is
	 * left to whoever fills the record.
	 */
	private int itemAgreedPrice;
	private String itemNumber;
	private String orderLineNotes;
	private String orderNotes;
	private int orderPriority;
	/**
	 * orderQty and orderPriority take any int, including zero and negatives. Nothing here limits
	 * them.
	 */
	private int orderQty;
	private String paymentMethod;
	private int paymentNumber;
	/**
	 * poEntryDate and requiredDate are ints, not date types. The number is stored as given and no
	 * date conversion happens here.
	 */
	private int poEntryDate;
	/**
	 * processed is an int, not a boolean, so it can hold more than two states. No value range is
	 * imposed here.
	 */
	private int processed;
	private int recordTypeId;
	private int requiredDate;
	private String requisitionerEmail;
	private String requisitionerFax;
	private String requisitionerId;
	private String requisitionerName;
	private String requisitionerPhone;
	/**
	 * supplierId, transactionSetId and recordTypeId are ints, unlike the long id handed to the
	 * PersistentObject constructor.
	 */
	private int supplierId;
	private int transactionSetId;
	private String transactionStatus;
	private String transportationMethod;
	private String unitOfMeasure;
	private int uspsOrderLine;
	private String uspsOrderNumber;

	/**
	 * Leaves id handling to the superclass default constructor.
	 */
	public EDI_I_ContractPO() {
		super();
	}

	/**
	 * Passes the given id straight on to the PersistentObject constructor.
	 */
	public EDI_I_ContractPO(long id) {
		super(id);
	}

	public String getAggregationCode() {
		return aggregationCode;
	}

	public void setAggregationCode(String aggregationCode) {
		this.aggregationCode = aggregationCode;
	}

	public String getAlternateAddrCd() {
		return alternateAddrCd;
	}

	public void setAlternateAddrCd(String alternateAddrCd) {
		this.alternateAddrCd = alternateAddrCd;
	}

	public String getAttachmentFileName() {
		return attachmentFileName;
	}

	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}

	public int getContractLineNumber() {
		return contractLineNumber;
	}

	public void setContractLineNumber(int contractLineNumber) {
		this.contractLineNumber = contractLineNumber;
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Keeps the caller's Date instance, not a copy, so later changes to that object show up here.
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getCustomerAddressLine1() {
		return customerAddressLine1;
	}

	public void setCustomerAddressLine1(String customerAddressLine1) {
		this.customerAddressLine1 = customerAddressLine1;
	}

	public String getCustomerAddressLine2() {
		return customerAddressLine2;
	}

	public void setCustomerAddressLine2(String customerAddressLine2) {
		this.customerAddressLine2 = customerAddressLine2;
	}

	public String getCustomerAddressLine3() {
		return customerAddressLine3;
	}

	public void setCustomerAddressLine3(String customerAddressLine3) {
		this.customerAddressLine3 = customerAddressLine3;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	public String getCustomerZipCode() {
		return customerZipCode;
	}

	public void setCustomerZipCode(String customerZipCode) {
		this.customerZipCode = customerZipCode;
	}

	public String getFedstripNumber() {
		return fedstripNumber;
	}

	public void setFedstripNumber(String fedstripNumber) {
		this.fedstripNumber = fedstripNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the stored Timestamp itself. Timestamp is mutable, so changing the returned object
	 * changes this record.
	 */
	public Timestamp getImportedDate() {
		return importedDate;
	}

	/**
	 * Keeps the caller's Timestamp instance rather than a copy.
	 */
	public void setImportedDate(Timestamp importedDate) {
		this.importedDate = importedDate;
	}

	public int getItemAgreedPrice() {
		return itemAgreedPrice;
	}

	public void setItemAgreedPrice(int itemAgreedPrice) {
		this.itemAgreedPrice = itemAgreedPrice;
	}

	public String getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(String itemNumber) {
		this.itemNumber = itemNumber;
	}

	public String getOrderLineNotes() {
		return orderLineNotes;
	}

	public void setOrderLineNotes(String orderLineNotes) {
		this.orderLineNotes = orderLineNotes;
	}

	public String getOrderNotes() {
		return orderNotes;
	}

	public void setOrderNotes(String orderNotes) {
		this.orderNotes = orderNotes;
	}

	public int getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(int orderPriority) {
		this.orderPriority = orderPriority;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public int getPaymentNumber() {
		return paymentNumber;
	}

	public void setPaymentNumber(int paymentNumber) {
		this.paymentNumber = paymentNumber;
	}

	public int getPoEntryDate() {
		return poEntryDate;
	}

	public void setPoEntryDate(int poEntryDate) {
		this.poEntryDate = poEntryDate;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getRecordTypeId() {
		return recordTypeId;
	}

	public void setRecordTypeId(int recordTypeId) {
		this.recordTypeId = recordTypeId;
	}

	public int getRequiredDate() {
		return requiredDate;
	}

	public void setRequiredDate(int requiredDate) {
		this.requiredDate = requiredDate;
	}

	public String getRequisitionerEmail() {
		return requisitionerEmail;
	}

	public void setRequisitionerEmail(String requisitionerEmail) {
		this.requisitionerEmail = requisitionerEmail;
	}

	public String getRequisitionerFax() {
		return requisitionerFax;
	}

	public void setRequisitionerFax(String requisitionerFax) {
		this.requisitionerFax = requisitionerFax;
	}

	public String getRequisitionerId() {
		return requisitionerId;
	}

	public void setRequisitionerId(String requisitionerId) {
		this.requisitionerId = requisitionerId;
	}

	public String getRequisitionerName() {
		return requisitionerName;
	}

	public void setRequisitionerName(String requisitionerName) {
		this.requisitionerName = requisitionerName;
	}

	public String getRequisitionerPhone() {
		return requisitionerPhone;
	}

	public void setRequisitionerPhone(String requisitionerPhone) {
		this.requisitionerPhone = requisitionerPhone;
	}

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	public int getTransactionSetId() {
		return transactionSetId;
	}

	public void setTransactionSetId(int transactionSetId) {
		this.transactionSetId = transactionSetId;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public String getTransportationMethod() {
		return transportationMethod;
	}

	public void setTransportationMethod(String transportationMethod) {
		this.transportationMethod = transportationMethod;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public int getUspsOrderLine() {
		return uspsOrderLine;
	}

	public void setUspsOrderLine(int uspsOrderLine) {
		this.uspsOrderLine = uspsOrderLine;
	}

	public String getUspsOrderNumber() {
		return uspsOrderNumber;
	}

	public void setUspsOrderNumber(String uspsOrderNumber) {
		this.uspsOrderNumber = uspsOrderNumber;
	}
}
