/*
 * Carries work order, customer, routing, sales employee, invoice and pick list values as private
 * fields, each with a getter and a public setter, on top of the id handled by PersistentObject.
 * Values go in only through the setters or the id constructor and come out only through the
 * getters. No method reads one field to build another, so any link between fields, such as a code
 * and its name or a customer ID and a customer number, is kept by whoever fills the object.
 * Setters may be called in any order, and none of them validates, copies or converts its value.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;

/**
 * DTOWorkOrderSalesNotesTable: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOWorkOrderSalesNotesTable extends PersistentObject {

	/**
	 * This only matters under Java serialization: a fixed value lets a stream written before a
	 * field was added or removed still be read, with missing fields left at their defaults,
	 * instead of failing on a computed version mismatch.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The stock room code and name are set independently, and nothing here keeps them in step, so
	 * a caller that changes one must change the other.
	 */
	private String processingStockRoomCode;
	private String processingStockRoomName;
	/**
	 * This is a primitive long, so an unset work order number reads as 0 rather than null, and 0
	 * cannot be told apart from a value that was never filled in. The same holds for every long,
	 * int, double and boolean field below, which read as 0 or false until set.
	 */
	private long workOrderNumber;
	private long businessUnitID;
	private long routeID;
	/**
	 * These java.sql.Date values are mutable objects stored by reference: a setter keeps the
	 * caller's object and a getter hands back that same object, so calling setTime on either side
	 * changes what this object holds.
	 */
	private Date requestDate;
	private Date entryDate;
	private Date neededDate;
	private Date expectedCompleteDate;
	private Date completionDate;
	private String referenceNumber;
	private String remark;
	private long deliverFrom;
	private boolean pickListPrinted;
	private String customerName;
	private long customerID;
	private String statusCode;
	private int routeNumber;
	/**
	 * The capitalised DTO prefix carries into the accessor names. Because the property name begins
	 * with two capitals, JavaBeans introspection keeps it as DTODrivingDay instead of lower-casing
	 * the first letter, unlike the other properties such as remark.
	 */
	private DTOCodeDesc DTODrivingDay;
	private int origin;
	private long invoiceHeaderNumber;
	private DTOCodeDesc DTODistributionPoint;
	private DTOCodeDesc DTODepartment;
	private boolean directInvoice;
	private long creditWorkOrderNumber;
	private long invoiceBusinessUnitID;
	private long customerNumber;
	private DTOCodeDesc DTOReasonCode;
	private boolean workOrderPicked;
	private long mountingOrderNumber;
	private boolean mountingOrderSales;
	private String salesEmployee1Name;
	private long salesEmployee1Number;
	private String salesEmployee2Name;
	private long salesEmployee2Number;
	/**
	 * The value is stored as given, with no range check. The availability timestamp is a separate
	 * field and is not updated when this one changes.
	 */
	private int availability;
	private boolean driverSales;
	/**
	 * java.sql.Timestamp holds nanoseconds in addition to the millisecond time, and like the Date
	 * fields it is stored and returned by reference.
	 */
	private Timestamp availabilityTimestamp;
	private long processingStockRoomManagedByBUID;
	/**
	 * The field has the same name as its type. Where an expression could mean either, Java picks
	 * the field for a bare DTOOrderPriority, so inside this class static members of the type must
	 * be reached through the qualified name obvatia.dto.DTOOrderPriority.
	 */
	private DTOOrderPriority DTOOrderPriority;
	private DTOCodeDesc DTOWorkOrderReferenceNumber;
	/**
	 * Because this is a double, decimal amounts are held as their nearest binary value (0.1 is not
	 * exact), and sums of many amounts can drift in the last digits. The currency decimals count
	 * is kept in its own field and is not applied to this value here.
	 */
	private double totalNetAmount;
	private String customerCurrencyCode;
	private int customerCurrencyDecimals;
	private String opportunity;
	private boolean offer;
	private boolean blocked;
	private String debtorName;
	private long debtorNumber;
	private int contactPersonNumber;
	private String contactPersonName;
	private DTOCodeDesc DTOCommunicationMethod;
	private DTOCodeDesc DTOShipmentType;
	private DTOCodeDesc DTODeliveryTerms;
	private int invoiceStatus;
	/**
	 * Both pick list fields hold a single String, not a collection, and this class neither splits
	 * nor checks their contents.
	 */
	private String activePickListNumbers;
	private String historyPickListNumbers;
	private long creationUserID;
	/**
	 * The creation user and time are ordinary settable fields, and nothing here stops them being
	 * overwritten after they are first set.
	 */
	private Timestamp creationTimestamp;

	/**
	 * This constructor leaves every field at its Java default and leaves id handling to
	 * PersistentObject.
	 */
	public DTOWorkOrderSalesNotesTable() {
		super();
	}

	/**
	 * The id goes only to the PersistentObject constructor, and no field of this class is set, so
	 * the row values still have to be filled through the setters.
	 */
	public DTOWorkOrderSalesNotesTable(long id) {
		super(id);
	}

	public String getProcessingStockRoomCode() {
		return processingStockRoomCode;
	}

	public void setProcessingStockRoomCode(String processingStockRoomCode) {
		this.processingStockRoomCode = processingStockRoomCode;
	}

	public String getProcessingStockRoomName() {
		return processingStockRoomName;
	}

	public void setProcessingStockRoomName(String processingStockRoomName) {
		this.processingStockRoomName = processingStockRoomName;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

	public Date getNeededDate() {
		return neededDate;
	}

	public void setNeededDate(Date neededDate) {
		this.neededDate = neededDate;
	}

	public Date getExpectedCompleteDate() {
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(Date expectedCompleteDate) {
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(long deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	/**
	 * Boolean properties use the is prefix, which JavaBeans introspection accepts only for
	 * primitive boolean; a Boolean wrapper field would need a get accessor to be found.
	 */
	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public DTOCodeDesc getDTODrivingDay() {
		return DTODrivingDay;
	}

	/**
	 * The parameter has the same name as the field, so the assignment must go through this; a bare
	 * name on the left would only reassign the parameter.
	 */
	public void setDTODrivingDay(DTOCodeDesc DTODrivingDay) {
		this.DTODrivingDay = DTODrivingDay;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getInvoiceHeaderNumber() {
		return invoiceHeaderNumber;
	}

	public void setInvoiceHeaderNumber(long invoiceHeaderNumber) {
		this.invoiceHeaderNumber = invoiceHeaderNumber;
	}

	public DTOCodeDesc getDTODistributionPoint() {
		return DTODistributionPoint;
	}

	public void setDTODistributionPoint(DTOCodeDesc DTODistributionPoint) {
		this.DTODistributionPoint = DTODistributionPoint;
	}

	public DTOCodeDesc getDTODepartment() {
		return DTODepartment;
	}

	public void setDTODepartment(DTOCodeDesc DTODepartment) {
		this.DTODepartment = DTODepartment;
	}

	public boolean isDirectInvoice() {
		return directInvoice;
	}

	public void setDirectInvoice(boolean directInvoice) {
		this.directInvoice = directInvoice;
	}

	public long getCreditWorkOrderNumber() {
		return creditWorkOrderNumber;
	}

	public void setCreditWorkOrderNumber(long creditWorkOrderNumber) {
		this.creditWorkOrderNumber = creditWorkOrderNumber;
	}

	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}

	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public DTOCodeDesc getDTOReasonCode() {
		return DTOReasonCode;
	}

	public void setDTOReasonCode(DTOCodeDesc DTOReasonCode) {
		this.DTOReasonCode = DTOReasonCode;
	}

	public boolean isWorkOrderPicked() {
		return workOrderPicked;
	}

	public void setWorkOrderPicked(boolean workOrderPicked) {
		this.workOrderPicked = workOrderPicked;
	}

	public long getMountingOrderNumber() {
		return mountingOrderNumber;
	}

	public void setMountingOrderNumber(long mountingOrderNumber) {
		this.mountingOrderNumber = mountingOrderNumber;
	}

	public boolean isMountingOrderSales() {
		return mountingOrderSales;
	}

	public void setMountingOrderSales(boolean mountingOrderSales) {
		this.mountingOrderSales = mountingOrderSales;
	}

	public String getSalesEmployee1Name() {
		return salesEmployee1Name;
	}

	public void setSalesEmployee1Name(String salesEmployee1Name) {
		this.salesEmployee1Name = salesEmployee1Name;
	}

	public long getSalesEmployee1Number() {
		return salesEmployee1Number;
	}

	public void setSalesEmployee1Number(long salesEmployee1Number) {
		this.salesEmployee1Number = salesEmployee1Number;
	}

	public String getSalesEmployee2Name() {
		return salesEmployee2Name;
	}

	public void setSalesEmployee2Name(String salesEmployee2Name) {
		this.salesEmployee2Name = salesEmployee2Name;
	}

	public long getSalesEmployee2Number() {
		return salesEmployee2Number;
	}

	public void setSalesEmployee2Number(long salesEmployee2Number) {
		this.salesEmployee2Number = salesEmployee2Number;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public boolean isDriverSales() {
		return driverSales;
	}

	public void setDriverSales(boolean driverSales) {
		this.driverSales = driverSales;
	}

	public Timestamp getAvailabilityTimestamp() {
		return availabilityTimestamp;
	}

	public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
		this.availabilityTimestamp = availabilityTimestamp;
	}

	public long getProcessingStockRoomManagedByBUID() {
		return processingStockRoomManagedByBUID;
	}

	public void setProcessingStockRoomManagedByBUID(long processingStockRoomManagedByBUID) {
		this.processingStockRoomManagedByBUID = processingStockRoomManagedByBUID;
	}

	public DTOOrderPriority getDTOOrderPriority() {
		return DTOOrderPriority;
	}

	/**
	 * The parameter named DTOOrderPriority also obscures the type inside this method body, just as
	 * the field does across the class.
	 */
	public void setDTOOrderPriority(DTOOrderPriority DTOOrderPriority) {
		this.DTOOrderPriority = DTOOrderPriority;
	}

	public DTOCodeDesc getDTOWorkOrderReferenceNumber() {
		return DTOWorkOrderReferenceNumber;
	}

	public void setDTOWorkOrderReferenceNumber(DTOCodeDesc DTOWorkOrderReferenceNumber) {
		this.DTOWorkOrderReferenceNumber = DTOWorkOrderReferenceNumber;
	}

	public double getTotalNetAmount() {
		return totalNetAmount;
	}

	/**
	 * Any double is accepted, including negative, NaN or infinite values, and no rounding takes
	 * place.
	 */
	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public String getCustomerCurrencyCode() {
		return customerCurrencyCode;
	}

	public void setCustomerCurrencyCode(String customerCurrencyCode) {
		this.customerCurrencyCode = customerCurrencyCode;
	}

	public int getCustomerCurrencyDecimals() {
		return customerCurrencyDecimals;
	}

	public void setCustomerCurrencyDecimals(int customerCurrencyDecimals) {
		this.customerCurrencyDecimals = customerCurrencyDecimals;
	}

	public String getOpportunity() {
		return opportunity;
	}

	public void setOpportunity(String opportunity) {
		this.opportunity = opportunity;
	}

	public boolean isOffer() {
		return offer;
	}

	public void setOffer(boolean offer) {
		this.offer = offer;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getDebtorName() {
		return debtorName;
	}

	public void setDebtorName(String debtorName) {
		this.debtorName = debtorName;
	}

	public long getDebtorNumber() {
		return debtorNumber;
	}

	public void setDebtorNumber(long debtorNumber) {
		this.debtorNumber = debtorNumber;
	}

	public int getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber) {
		this.contactPersonNumber = contactPersonNumber;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public DTOCodeDesc getDTOCommunicationMethod() {
		return DTOCommunicationMethod;
	}

	public void setDTOCommunicationMethod(DTOCodeDesc DTOCommunicationMethod) {
		this.DTOCommunicationMethod = DTOCommunicationMethod;
	}

	public DTOCodeDesc getDTOShipmentType() {
		return DTOShipmentType;
	}

	public void setDTOShipmentType(DTOCodeDesc DTOShipmentType) {
		this.DTOShipmentType = DTOShipmentType;
	}

	public DTOCodeDesc getDTODeliveryTerms() {
		return DTODeliveryTerms;
	}

	public void setDTODeliveryTerms(DTOCodeDesc DTODeliveryTerms) {
		this.DTODeliveryTerms = DTODeliveryTerms;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getActivePickListNumbers() {
		return activePickListNumbers;
	}

	public void setActivePickListNumbers(String activePickListNumbers) {
		this.activePickListNumbers = activePickListNumbers;
	}

	public String getHistoryPickListNumbers() {
		return historyPickListNumbers;
	}

	public void setHistoryPickListNumbers(String historyPickListNumbers) {
		this.historyPickListNumbers = historyPickListNumbers;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	/**
	 * This returns the stored Timestamp object itself, so a caller that changes it also changes
	 * this object's creation time.
	 */
	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

}
