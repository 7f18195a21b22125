/*
 * Holds the full state of one work order: its lines, customer and debtor, routing and delivery
 * data, picking, printing, approval, web-order, invoicing and export markers, plus DTO code and
 * description values kept beside the matching entity references. Apart from plain accessors, the
 * class only offers makeCopy and the static fromIntOriginToStringOrigin, which turns an origin
 * code into text. Setters store their arguments without checks or side effects, so an entity field
 * and its DTO counterpart, or a boolean and its int twin, agree only if callers set both. The list
 * of lines starts empty and is shared by reference with every caller of its getter.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearerEmployment;

/**
 * Work order of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrder extends PersistentObject {

	/**
	 * Fixed at 1, so serialized orders stay readable only while field changes remain
	 * serialization-compatible; a changed value makes earlier serialized forms fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Entity reference; DTOReasonCode further down holds a DTO under a matching name, and setting
	 * one leaves the other as it was.
	 */
	private ReasonCode reasonCode;
	/**
	 * Numeric origin code; fromIntOriginToStringOrigin at the end of the class names the codes 6
	 * to 11 and renders any other code as digits.
	 */
	private int origin;
	private long deliverFrom;
	/**
	 * Typed list of WorkOrderLine, created empty so an unsaved order can be iterated at once. The
	 * getter returns this same list, so adding to it adds to the order, and after
	 * setAllWorkOrderLines(null) any later iteration throws NullPointerException.
	 */
	private ArrayList<WorkOrderLine> allWorkOrderLines = new ArrayList<>();
	private String referenceNumber;
	/**
	 * Entity reference; DTOWearerEmployment and movedWearerEmploymentLink are separate fields and
	 * are not derived from it.
	 */
	private WearerEmployment wearerEmployment;
	/**
	 * A long number kept apart from the String referenceNumber above and the
	 * WorkOrderReferenceNumber object further down; each of the three is set on its own.
	 */
	private long workOrderNumber;
	/**
	 * Only a stored flag: setting it triggers nothing here and leaves reservationTimestamp
	 * untouched.
	 */
	private boolean recalculateReservations;
	/**
	 * Print state is spread over independent booleans (this one, workOrderPrinted,
	 * emblemPickListPrinted, labelsPrinted) plus lastPrintedDate, lastPrintedSystemUserID and
	 * externalPrintTimestamp; none of these setters updates another.
	 */
	private boolean pickListPrinted;
	private Customer customer;
	/**
	 * Days are held as java.sql.Date and moments as java.sql.Timestamp; Timestamp.equals returns
	 * false for any argument that is not a Timestamp, so a Date and a Timestamp for the same
	 * instant do not compare equal that way.
	 */
	private Date expectedCompleteDate;
	/**
	 * Entity status; the DTOStatus code and description field is independent and is not refreshed
	 * when this changes.
	 */
	private Status status;
	private Date completionDate;
	/**
	 * An int kept apart from startRentDate on the next line; neither setter adjusts the other.
	 */
	private int startRentFrom;
	private Date startRentDate;
	private boolean salesPriceDefined;
	/**
	 * Approval is held in approvalUser, approvalTimestamp and approvalUserEmployee further down;
	 * each has its own setter, and none is filled from another.
	 */
	private SysUserProfile approvalUser;
	private Timestamp approvalTimestamp;
	/**
	 * One of many independent date fields, next to requestDate, entryDate, internalShippingDate
	 * and SLADeliveryDate; no order between them is enforced, so a needed date before the entry
	 * date is accepted.
	 */
	private Date neededDate;
	private StockRoom processingStockRoom;
	/**
	 * Three BusinessUnit references are held: this one, invoiceBusinessUnit and
	 * internalProcessingBU. They may point to the same unit or to different ones, and
	 * DTOBusinessUnit and DTOInvoiceBusinessUnit are separate DTO fields that do not follow them.
	 */
	private BusinessUnit businessUnit;
	/**
	 * Entity reference; DTODistributionPoint and deliveryPointLink are separate fields that are
	 * not kept in step with it.
	 */
	private DistributionPoint distributionPoint;
	private Date internalShippingDate;
	private Date confirmedDeliveryDateDummy;
	/**
	 * A customer-package Department; plantDepartment further down has the other type
	 * PlantDepartment, and DTODepartmentPerDistribPoint is a DTONumber held apart from both.
	 */
	private Department department;
	/**
	 * Routing is spread over route, routeControl and stop here, routeStop and stopNumber later,
	 * and DTORoute near the end; none of them is derived from another.
	 */
	private Route route;
	private RouteControl routeControl;
	private Stop stop;
	private boolean customerOwned;
	/**
	 * Points to another WorkOrder, as creditWorkOrder does; nothing prevents two orders from
	 * referring to each other, so code that walks these links can meet a cycle.
	 */
	private WorkOrder mountingOrder;
	/**
	 * Invoicing is held in directInvoice, blockedForInvoicing, allowPartialInvoicing,
	 * invoiceStatus and invoiceHeader, each with its own plain setter, so invoiceHeader may be
	 * null while invoiceStatus is non-zero.
	 */
	private boolean directInvoice;
	private Date requestDate;
	private Date entryDate;
	private Date expectedMountingDate;
	private Date confirmationDate;
	private Date mountingDate;
	/**
	 * An OrderPriority object set apart from the expressOrder flag, which is not derived from it.
	 */
	private OrderPriority orderPriority;
	private boolean driverSales;
	private boolean mountingOrderSales;
	private boolean exported;
	private DTOCodeDesc DTOStatus;
	private BusinessUnit invoiceBusinessUnit;
	private boolean workOrderPicked;
	/**
	 * A boxed Integer, so it is null when no stop number is set; unboxing it, as in int n =
	 * getStopNumber(), then throws NullPointerException.
	 */
	private Integer stopNumber;
	/**
	 * An int code with no names in this class, 0 until set, like subType, shipTo and executedBy.
	 */
	private int workOrderType;
	private RouteStop routeStop;
	private boolean ordered;
	private int availability;
	/**
	 * Two booleans stored separately; neither setter reads or changes the other.
	 */
	private boolean phasedDeliveryNotNull;
	private boolean allowPhasedDelivery;
	private String remark;
	private boolean notCreatedBecauseOfGarmentBudget;
	/**
	 * Kept as a String, so values such as "010" and "10" are distinct and compare as text.
	 */
	private String lineNumber;
	private String webUserName;
	private boolean replacement;
	private long dialogID;
	/**
	 * A flag only; it does not stop setProcessingStockRoom from replacing the stock room.
	 */
	private boolean fixedStockRoom;
	/**
	 * Boolean and int forms of customer approval are two separate fields;
	 * setiApprovedByCustomer(1) leaves approvedByCustomer unchanged, so keeping them in line is up
	 * to callers.
	 */
	private boolean approvedByCustomer;
	private int iApprovedByCustomer;
	private PlantDepartment plantDepartment;
	/**
	 * User references in this class are plain long ids, 0 until set, beside Employee references
	 * such as systemUserEmployee; no id is resolved to an object here.
	 */
	private long creationUserID;
	private boolean workOrderPrinted;
	private BusinessUnit internalProcessingBU;
	private boolean billToCustomerRelated;
	private boolean expressOrder;
	/**
	 * Amounts and percentages are doubles with no range checks, so any value, negative included,
	 * is stored as given, and sums carry binary rounding, for example 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private double transportCosts;
	private double discountPercentage;
	private DeliveryTerm deliveryTerms;
	/**
	 * The two sales employee slots are independent; salesEmployee2 may be set while salesEmployee1
	 * is null.
	 */
	private Employee salesEmployee1;
	/**
	 * Separate from the general blocked flag further down; changing one does not change the other.
	 */
	private boolean blockedForInvoicing;
	private boolean offer;
	private boolean allowPartialInvoicing;
	private boolean emblemPickListPrinted;
	private boolean labelsPrinted;
	/**
	 * An int, not a boolean, held apart from the add and delete user ids and timestamps further
	 * down, which are also set independently.
	 */
	private int addedToItemPickingPool;
	private boolean existPurchaseOrder;
	private String opportunity;
	/**
	 * An Address object separate from distributionPoint, deliveryPointLink and route; setting it
	 * changes none of them.
	 */
	private Address deliveryAddress;
	/**
	 * History and active pick list numbers are each a single String; this class neither splits nor
	 * merges them.
	 */
	private String historyPickListNumbers;
	private String activePickListNumbers;
	private Date pickDate;
	private boolean existSubstitutes;
	/**
	 * A String stored as given; no format is checked here.
	 */
	private String axaptaVKONr;
	/**
	 * Set independently of the exported flag above, so exported can be true while exportDate is
	 * null.
	 */
	private Date exportDate;
	private Date SLADeliveryDate;
	/**
	 * Driver and truck are paired with DTODriverEmployee and DTOTruck near the end, which are
	 * separate fields and stay as they are when these change.
	 */
	private Employee driverEmployee;
	private Truck truck;
	private Timestamp reservationTimestamp;
	private Date lastPrintedDate;
	private long lastPrintedSystemUserID;
	/**
	 * A String, so ordering by it is textual: "10" sorts before "9".
	 */
	private String ranking;
	private Timestamp availabilityTimestamp;
	private WearerEmploymentLink movedWearerEmploymentLink;
	/**
	 * A boxed Long that is null when no number is set; like stopNumber, unboxing it without a null
	 * check throws NullPointerException.
	 */
	private Long movedCustomerNumber;
	/**
	 * Picking is recorded by workOrderPicked, pickDate and this id, each set on its own.
	 */
	private long pickUserID;
	private InvoiceHeader invoiceHeader;
	private WorkOrder creditWorkOrder;
	private Employee salesEmployee2;
	private WorkOrderReferenceNumber workOrderReferenceNumber;
	/**
	 * A stored total, not computed: it is not recalculated from allWorkOrderLines when lines
	 * change.
	 */
	private double totalNetAmount;
	private boolean blocked;
	/**
	 * Also a Customer, held apart from customer; the two may differ, and setDebtor does not touch
	 * customer.
	 */
	private Customer debtor;
	private ContactPerson contactPerson;
	private CommunicationMethod communicationMethod;
	private ShipmentType shipmentType;
	/**
	 * A stored weight, not derived from the lines here.
	 */
	private double theoreticalWeight;
	/**
	 * Separate from remark above; both are free Strings with no length checks.
	 */
	private String externalRemark;
	private Employee respLaundryEmployee;
	private int invoiceStatus;
	/**
	 * Moment of creation as a Timestamp; neither constructor sets it, so a new WorkOrder holds
	 * null here until a caller fills it.
	 */
	private Timestamp creationTimestamp;
	/**
	 * Web approval and cancellation each keep a Timestamp and a user name String; these Strings
	 * are separate from webUserName and webUserEmployee.
	 */
	private Timestamp webOrderApprovalDate;
	private String webOrderApprovalUser;
	private Timestamp webOrderCancelTimeStamp;
	private String webOrderCancelUser;
	private int activateReplacementFlag;
	/**
	 * The workstation and the start moment on the next line are set separately; clearing one
	 * leaves the other.
	 */
	private Workstation inProcessAtWorkStation;
	private Timestamp inProcessStarted;
	private int webSalesNote;
	private int salesNoteReadyForInvoicing;
	private Timestamp externalPrintTimestamp;
	private int subType;
	/**
	 * Adding to and removing from the picking pool are recorded in two separate pairs of id and
	 * Timestamp; a removal does not clear the add pair.
	 */
	private long addToPickingPoolUserID;
	private Timestamp addToPickingPoolTimeStamp;
	private long delFromPickingPoolUserID;
	private Timestamp delFromPickingPoolTimestamp;
	private int executedBy;
	private Timestamp stockroomTransferTimeStamp;
	/**
	 * An int code with the stock room in the next field; the setter of one does not fill the
	 * other.
	 */
	private int shipTo;
	private StockRoom shipToStockroom;
	private DeliveryPointLink deliveryPointLink;
	/**
	 * Purchase order data appears three times: the existPurchaseOrder flag, this DTO and the poh
	 * header further down, each kept independently.
	 */
	private DTOPurchaseOrderPriorityInfo dtoInternalPO;
	/**
	 * A stored boolean, not computed from the lines; hasModifications further down works the same
	 * way.
	 */
	private boolean hasEmblemTemplate;
	/**
	 * A DTO with no entity counterpart in this class.
	 */
	private DTOCodeDesc DTOServiceTeam;
	private DTOCodeDesc DTOBusinessUnit;
	private DTOCodeDesc DTOInvoiceBusinessUnit;
	/**
	 * Employee references for the system, approval and web users, each separate from the id,
	 * profile or name fields with related names elsewhere in the class.
	 */
	private Employee systemUserEmployee;
	private Employee approvalUserEmployee;
	private Employee webUserEmployee;
	private PurchaseOrderHeader poh;
	/**
	 * Stored beside approvedByCustomer and iApprovedByCustomer; none of the three is derived from
	 * another.
	 */
	private boolean partiallyApproved;
	/**
	 * The field name equals its type name. In expression position a simple name resolves to the
	 * field, which obscures the type, so inside this class a static member of the DTORoute type
	 * must be reached through its full package name; the same holds for DTOWearerEmployment and
	 * DTOReasonCode.
	 */
	private DTORoute DTORoute;
	/**
	 * A DTONumber kept apart from the customer and debtor entity fields.
	 */
	private DTONumber DTOCustomer;
	private DTOCodeDesc DTODistributionPoint;
	private DTONumber DTODepartmentPerDistribPoint;
	private DTOWearerEmployment DTOWearerEmployment;
	private DTOCodeDesc DTOPlantDepartment;
	private DTONumber DTODriverEmployee;
	private DTOCodeDesc DTOTruck;
	private DTOReasonCode DTOReasonCode;
	private boolean hasModifications;
	/**
	 * Another Employee reference, independent of the named employee fields above.
	 */
	private Employee employee;

	/**
	 * Leaves every reference null except allWorkOrderLines, which its initializer has already set
	 * to an empty list; primitives start at 0 or false.
	 */
	public WorkOrder() {
		super();
	}

	/**
	 * Passes the id to PersistentObject; allWorkOrderLines is still the empty list created by its
	 * initializer.
	 */
	public WorkOrder(long id) {
		super(id);
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(long deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public ArrayList<WorkOrderLine> getAllWorkOrderLines() {
		return allWorkOrderLines;
	}

	public void setAllWorkOrderLines(ArrayList<WorkOrderLine> allWorkOrderLines) {
		this.allWorkOrderLines = allWorkOrderLines;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public boolean isRecalculateReservations() {
		return recalculateReservations;
	}

	public void setRecalculateReservations(boolean recalculateReservations) {
		this.recalculateReservations = recalculateReservations;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getExpectedCompleteDate() {
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(Date expectedCompleteDate) {
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public int getStartRentFrom() {
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public boolean isSalesPriceDefined() {
		return salesPriceDefined;
	}

	public void setSalesPriceDefined(boolean salesPriceDefined) {
		this.salesPriceDefined = salesPriceDefined;
	}

	public SysUserProfile getApprovalUser() {
		return approvalUser;
	}

	public void setApprovalUser(SysUserProfile approvalUser) {
		this.approvalUser = approvalUser;
	}

	public Timestamp getApprovalTimestamp() {
		return approvalTimestamp;
	}

	public void setApprovalTimestamp(Timestamp approvalTimestamp) {
		this.approvalTimestamp = approvalTimestamp;
	}

	public Date getNeededDate() {
		return neededDate;
	}

	public void setNeededDate(Date neededDate) {
		this.neededDate = neededDate;
	}

	public StockRoom getProcessingStockRoom() {
		return processingStockRoom;
	}

	public void setProcessingStockRoom(StockRoom processingStockRoom) {
		this.processingStockRoom = processingStockRoom;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getInternalShippingDate() {
		return internalShippingDate;
	}

	public void setInternalShippingDate(Date internalShippingDate) {
		this.internalShippingDate = internalShippingDate;
	}

	public Date getConfirmedDeliveryDateDummy() {
		return confirmedDeliveryDateDummy;
	}

	public void setConfirmedDeliveryDateDummy(Date confirmedDeliveryDateDummy) {
		this.confirmedDeliveryDateDummy = confirmedDeliveryDateDummy;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public WorkOrder getMountingOrder() {
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder) {
		this.mountingOrder = mountingOrder;
	}

	public boolean isDirectInvoice() {
		return directInvoice;
	}

	public void setDirectInvoice(boolean directInvoice) {
		this.directInvoice = directInvoice;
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

	public Date getExpectedMountingDate() {
		return expectedMountingDate;
	}

	public void setExpectedMountingDate(Date expectedMountingDate) {
		this.expectedMountingDate = expectedMountingDate;
	}

	public Date getConfirmationDate() {
		return confirmationDate;
	}

	public void setConfirmationDate(Date confirmationDate) {
		this.confirmationDate = confirmationDate;
	}

	public Date getMountingDate() {
		return mountingDate;
	}

	public void setMountingDate(Date mountingDate) {
		this.mountingDate = mountingDate;
	}

	public OrderPriority getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(OrderPriority orderPriority) {
		this.orderPriority = orderPriority;
	}

	public boolean isDriverSales() {
		return driverSales;
	}

	public void setDriverSales(boolean driverSales) {
		this.driverSales = driverSales;
	}

	public boolean isMountingOrderSales() {
		return mountingOrderSales;
	}

	public void setMountingOrderSales(boolean mountingOrderSales) {
		this.mountingOrderSales = mountingOrderSales;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public DTOCodeDesc getDTOStatus() {
		return DTOStatus;
	}

	public void setDTOStatus(DTOCodeDesc DTOStatus) {
		this.DTOStatus = DTOStatus;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public boolean isWorkOrderPicked() {
		return workOrderPicked;
	}

	public void setWorkOrderPicked(boolean workOrderPicked) {
		this.workOrderPicked = workOrderPicked;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getWorkOrderType() {
		return workOrderType;
	}

	public void setWorkOrderType(int workOrderType) {
		this.workOrderType = workOrderType;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public boolean isPhasedDeliveryNotNull() {
		return phasedDeliveryNotNull;
	}

	public void setPhasedDeliveryNotNull(boolean phasedDeliveryNotNull) {
		this.phasedDeliveryNotNull = phasedDeliveryNotNull;
	}

	public boolean isAllowPhasedDelivery() {
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(boolean allowPhasedDelivery) {
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isNotCreatedBecauseOfGarmentBudget() {
		return notCreatedBecauseOfGarmentBudget;
	}

	public void setNotCreatedBecauseOfGarmentBudget(boolean notCreatedBecauseOfGarmentBudget) {
		this.notCreatedBecauseOfGarmentBudget = notCreatedBecauseOfGarmentBudget;
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public void setWebUserName(String webUserName) {
		this.webUserName = webUserName;
	}

	public boolean isReplacement() {
		return replacement;
	}

	public void setReplacement(boolean replacement) {
		this.replacement = replacement;
	}

	public long getDialogID() {
		return dialogID;
	}

	public void setDialogID(long dialogID) {
		this.dialogID = dialogID;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public boolean isApprovedByCustomer() {
		return approvedByCustomer;
	}

	public void setApprovedByCustomer(boolean approvedByCustomer) {
		this.approvedByCustomer = approvedByCustomer;
	}

	public int getiApprovedByCustomer() {
		return iApprovedByCustomer;
	}

	public void setiApprovedByCustomer(int iApprovedByCustomer) {
		this.iApprovedByCustomer = iApprovedByCustomer;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public boolean isWorkOrderPrinted() {
		return workOrderPrinted;
	}

	public void setWorkOrderPrinted(boolean workOrderPrinted) {
		this.workOrderPrinted = workOrderPrinted;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public boolean isBillToCustomerRelated() {
		return billToCustomerRelated;
	}

	public void setBillToCustomerRelated(boolean billToCustomerRelated) {
		this.billToCustomerRelated = billToCustomerRelated;
	}

	public boolean isExpressOrder() {
		return expressOrder;
	}

	public void setExpressOrder(boolean expressOrder) {
		this.expressOrder = expressOrder;
	}

	public double getTransportCosts() {
		return transportCosts;
	}

	public void setTransportCosts(double transportCosts) {
		this.transportCosts = transportCosts;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public DeliveryTerm getDeliveryTerms() {
		return deliveryTerms;
	}

	public void setDeliveryTerms(DeliveryTerm deliveryTerms) {
		this.deliveryTerms = deliveryTerms;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public boolean isBlockedForInvoicing() {
		return blockedForInvoicing;
	}

	public void setBlockedForInvoicing(boolean blockedForInvoicing) {
		this.blockedForInvoicing = blockedForInvoicing;
	}

	public boolean isOffer() {
		return offer;
	}

	public void setOffer(boolean offer) {
		this.offer = offer;
	}

	public boolean isAllowPartialInvoicing() {
		return allowPartialInvoicing;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing) {
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public boolean isEmblemPickListPrinted() {
		return emblemPickListPrinted;
	}

	public void setEmblemPickListPrinted(boolean emblemPickListPrinted) {
		this.emblemPickListPrinted = emblemPickListPrinted;
	}

	public boolean isLabelsPrinted() {
		return labelsPrinted;
	}

	public void setLabelsPrinted(boolean labelsPrinted) {
		this.labelsPrinted = labelsPrinted;
	}

	public int getAddedToItemPickingPool() {
		return addedToItemPickingPool;
	}

	public void setAddedToItemPickingPool(int addedToItemPickingPool) {
		this.addedToItemPickingPool = addedToItemPickingPool;
	}

	public boolean isExistPurchaseOrder() {
		return existPurchaseOrder;
	}

	public void setExistPurchaseOrder(boolean existPurchaseOrder) {
		this.existPurchaseOrder = existPurchaseOrder;
	}

	public String getOpportunity() {
		return opportunity;
	}

	public void setOpportunity(String opportunity) {
		this.opportunity = opportunity;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public String getHistoryPickListNumbers() {
		return historyPickListNumbers;
	}

	public void setHistoryPickListNumbers(String historyPickListNumbers) {
		this.historyPickListNumbers = historyPickListNumbers;
	}

	public String getActivePickListNumbers() {
		return activePickListNumbers;
	}

	public void setActivePickListNumbers(String activePickListNumbers) {
		this.activePickListNumbers = activePickListNumbers;
	}

	public Date getPickDate() {
		return pickDate;
	}

	public void setPickDate(Date pickDate) {
		this.pickDate = pickDate;
	}

	public boolean isExistSubstitutes() {
		return existSubstitutes;
	}

	public void setExistSubstitutes(boolean existSubstitutes) {
		this.existSubstitutes = existSubstitutes;
	}

	public String getAxaptaVKONr() {
		return axaptaVKONr;
	}

	public void setAxaptaVKONr(String axaptaVKONr) {
		this.axaptaVKONr = axaptaVKONr;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public Date getSLADeliveryDate() {
		return SLADeliveryDate;
	}

	public void setSLADeliveryDate(Date SLADeliveryDate) {
		this.SLADeliveryDate = SLADeliveryDate;
	}

	public Employee getDriverEmployee() {
		return driverEmployee;
	}

	public void setDriverEmployee(Employee driverEmployee) {
		this.driverEmployee = driverEmployee;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public Timestamp getReservationTimestamp() {
		return reservationTimestamp;
	}

	public void setReservationTimestamp(Timestamp reservationTimestamp) {
		this.reservationTimestamp = reservationTimestamp;
	}

	public Date getLastPrintedDate() {
		return lastPrintedDate;
	}

	public void setLastPrintedDate(Date lastPrintedDate) {
		this.lastPrintedDate = lastPrintedDate;
	}

	public long getLastPrintedSystemUserID() {
		return lastPrintedSystemUserID;
	}

	public void setLastPrintedSystemUserID(long lastPrintedSystemUserID) {
		this.lastPrintedSystemUserID = lastPrintedSystemUserID;
	}

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public Timestamp getAvailabilityTimestamp() {
		return availabilityTimestamp;
	}

	public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
		this.availabilityTimestamp = availabilityTimestamp;
	}

	public WearerEmploymentLink getMovedWearerEmploymentLink() {
		return movedWearerEmploymentLink;
	}

	public void setMovedWearerEmploymentLink(WearerEmploymentLink movedWearerEmploymentLink) {
		this.movedWearerEmploymentLink = movedWearerEmploymentLink;
	}

	public Long getMovedCustomerNumber() {
		return movedCustomerNumber;
	}

	public void setMovedCustomerNumber(Long movedCustomerNumber) {
		this.movedCustomerNumber = movedCustomerNumber;
	}

	public long getPickUserID() {
		return pickUserID;
	}

	public void setPickUserID(long pickUserID) {
		this.pickUserID = pickUserID;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public WorkOrder getCreditWorkOrder() {
		return creditWorkOrder;
	}

	public void setCreditWorkOrder(WorkOrder creditWorkOrder) {
		this.creditWorkOrder = creditWorkOrder;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public WorkOrderReferenceNumber getWorkOrderReferenceNumber() {
		return workOrderReferenceNumber;
	}

	public void setWorkOrderReferenceNumber(WorkOrderReferenceNumber workOrderReferenceNumber) {
		this.workOrderReferenceNumber = workOrderReferenceNumber;
	}

	public double getTotalNetAmount() {
		return totalNetAmount;
	}

	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public Customer getDebtor() {
		return debtor;
	}

	public void setDebtor(Customer debtor) {
		this.debtor = debtor;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public CommunicationMethod getCommunicationMethod() {
		return communicationMethod;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod) {
		this.communicationMethod = communicationMethod;
	}

	public ShipmentType getShipmentType() {
		return shipmentType;
	}

	public void setShipmentType(ShipmentType shipmentType) {
		this.shipmentType = shipmentType;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public String getExternalRemark() {
		return externalRemark;
	}

	public void setExternalRemark(String externalRemark) {
		this.externalRemark = externalRemark;
	}

	public Employee getRespLaundryEmployee() {
		return respLaundryEmployee;
	}

	public void setRespLaundryEmployee(Employee respLaundryEmployee) {
		this.respLaundryEmployee = respLaundryEmployee;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Timestamp getWebOrderApprovalDate() {
		return webOrderApprovalDate;
	}

	public void setWebOrderApprovalDate(Timestamp webOrderApprovalDate) {
		this.webOrderApprovalDate = webOrderApprovalDate;
	}

	public String getWebOrderApprovalUser() {
		return webOrderApprovalUser;
	}

	public void setWebOrderApprovalUser(String webOrderApprovalUser) {
		this.webOrderApprovalUser = webOrderApprovalUser;
	}

	public Timestamp getWebOrderCancelTimeStamp() {
		return webOrderCancelTimeStamp;
	}

	public void setWebOrderCancelTimeStamp(Timestamp webOrderCancelTimeStamp) {
		this.webOrderCancelTimeStamp = webOrderCancelTimeStamp;
	}

	public String getWebOrderCancelUser() {
		return webOrderCancelUser;
	}

	public void setWebOrderCancelUser(String webOrderCancelUser) {
		this.webOrderCancelUser = webOrderCancelUser;
	}

	public int getActivateReplacementFlag() {
		return activateReplacementFlag;
	}

	public void setActivateReplacementFlag(int activateReplacementFlag) {
		this.activateReplacementFlag = activateReplacementFlag;
	}

	public Workstation getInProcessAtWorkStation() {
		return inProcessAtWorkStation;
	}

	public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation) {
		this.inProcessAtWorkStation = inProcessAtWorkStation;
	}

	public Timestamp getInProcessStarted() {
		return inProcessStarted;
	}

	public void setInProcessStarted(Timestamp inProcessStarted) {
		this.inProcessStarted = inProcessStarted;
	}

	public int getWebSalesNote() {
		return webSalesNote;
	}

	public void setWebSalesNote(int webSalesNote) {
		this.webSalesNote = webSalesNote;
	}

	public int getSalesNoteReadyForInvoicing() {
		return salesNoteReadyForInvoicing;
	}

	public void setSalesNoteReadyForInvoicing(int salesNoteReadyForInvoicing) {
		this.salesNoteReadyForInvoicing = salesNoteReadyForInvoicing;
	}

	public Timestamp getExternalPrintTimestamp() {
		return externalPrintTimestamp;
	}

	public void setExternalPrintTimestamp(Timestamp externalPrintTimestamp) {
		this.externalPrintTimestamp = externalPrintTimestamp;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public long getAddToPickingPoolUserID() {
		return addToPickingPoolUserID;
	}

	public void setAddToPickingPoolUserID(long addToPickingPoolUserID) {
		this.addToPickingPoolUserID = addToPickingPoolUserID;
	}

	public Timestamp getAddToPickingPoolTimeStamp() {
		return addToPickingPoolTimeStamp;
	}

	public void setAddToPickingPoolTimeStamp(Timestamp addToPickingPoolTimeStamp) {
		this.addToPickingPoolTimeStamp = addToPickingPoolTimeStamp;
	}

	public long getDelFromPickingPoolUserID() {
		return delFromPickingPoolUserID;
	}

	public void setDelFromPickingPoolUserID(long delFromPickingPoolUserID) {
		this.delFromPickingPoolUserID = delFromPickingPoolUserID;
	}

	public Timestamp getDelFromPickingPoolTimestamp() {
		return delFromPickingPoolTimestamp;
	}

	public void setDelFromPickingPoolTimestamp(Timestamp delFromPickingPoolTimestamp) {
		this.delFromPickingPoolTimestamp = delFromPickingPoolTimestamp;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public Timestamp getStockroomTransferTimeStamp() {
		return stockroomTransferTimeStamp;
	}

	public void setStockroomTransferTimeStamp(Timestamp stockroomTransferTimeStamp) {
		this.stockroomTransferTimeStamp = stockroomTransferTimeStamp;
	}

	public int getShipTo() {
		return shipTo;
	}

	public void setShipTo(int shipTo) {
		this.shipTo = shipTo;
	}

	public StockRoom getShipToStockroom() {
		return shipToStockroom;
	}

	public void setShipToStockroom(StockRoom shipToStockroom) {
		this.shipToStockroom = shipToStockroom;
	}

	public DeliveryPointLink getDeliveryPointLink() {
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink) {
		this.deliveryPointLink = deliveryPointLink;
	}

	public DTOPurchaseOrderPriorityInfo getDtoInternalPO() {
		return dtoInternalPO;
	}

	public void setDtoInternalPO(DTOPurchaseOrderPriorityInfo dtoInternalPO) {
		this.dtoInternalPO = dtoInternalPO;
	}

	public boolean isHasEmblemTemplate() {
		return hasEmblemTemplate;
	}

	public void setHasEmblemTemplate(boolean hasEmblemTemplate) {
		this.hasEmblemTemplate = hasEmblemTemplate;
	}

	public DTOCodeDesc getDTOServiceTeam() {
		return DTOServiceTeam;
	}

	public void setDTOServiceTeam(DTOCodeDesc DTOServiceTeam) {
		this.DTOServiceTeam = DTOServiceTeam;
	}

	public DTOCodeDesc getDTOBusinessUnit() {
		return DTOBusinessUnit;
	}

	public void setDTOBusinessUnit(DTOCodeDesc DTOBusinessUnit) {
		this.DTOBusinessUnit = DTOBusinessUnit;
	}

	public DTOCodeDesc getDTOInvoiceBusinessUnit() {
		return DTOInvoiceBusinessUnit;
	}

	public void setDTOInvoiceBusinessUnit(DTOCodeDesc DTOInvoiceBusinessUnit) {
		this.DTOInvoiceBusinessUnit = DTOInvoiceBusinessUnit;
	}

	public Employee getSystemUserEmployee() {
		return systemUserEmployee;
	}

	public void setSystemUserEmployee(Employee systemUserEmployee) {
		this.systemUserEmployee = systemUserEmployee;
	}

	public Employee getApprovalUserEmployee() {
		return approvalUserEmployee;
	}

	public void setApprovalUserEmployee(Employee approvalUserEmployee) {
		this.approvalUserEmployee = approvalUserEmployee;
	}

	public Employee getWebUserEmployee() {
		return webUserEmployee;
	}

	public void setWebUserEmployee(Employee webUserEmployee) {
		this.webUserEmployee = webUserEmployee;
	}

	public PurchaseOrderHeader getPoh() {
		return poh;
	}

	public void setPoh(PurchaseOrderHeader poh) {
		this.poh = poh;
	}

	public boolean isPartiallyApproved() {
		return partiallyApproved;
	}

	public void setPartiallyApproved(boolean partiallyApproved) {
		this.partiallyApproved = partiallyApproved;
	}

	public DTORoute getDTORoute() {
		return DTORoute;
	}

	public void setDTORoute(DTORoute DTORoute) {
		this.DTORoute = DTORoute;
	}

	public DTONumber getDTOCustomer() {
		return DTOCustomer;
	}

	public void setDTOCustomer(DTONumber DTOCustomer) {
		this.DTOCustomer = DTOCustomer;
	}

	public DTOCodeDesc getDTODistributionPoint() {
		return DTODistributionPoint;
	}

	public void setDTODistributionPoint(DTOCodeDesc DTODistributionPoint) {
		this.DTODistributionPoint = DTODistributionPoint;
	}

	public DTONumber getDTODepartmentPerDistribPoint() {
		return DTODepartmentPerDistribPoint;
	}

	public void setDTODepartmentPerDistribPoint(DTONumber DTODepartmentPerDistribPoint) {
		this.DTODepartmentPerDistribPoint = DTODepartmentPerDistribPoint;
	}

	public DTOWearerEmployment getDTOWearerEmployment() {
		return DTOWearerEmployment;
	}

	public void setDTOWearerEmployment(DTOWearerEmployment DTOWearerEmployment) {
		this.DTOWearerEmployment = DTOWearerEmployment;
	}

	public DTOCodeDesc getDTOPlantDepartment() {
		return DTOPlantDepartment;
	}

	public void setDTOPlantDepartment(DTOCodeDesc DTOPlantDepartment) {
		this.DTOPlantDepartment = DTOPlantDepartment;
	}

	public DTONumber getDTODriverEmployee() {
		return DTODriverEmployee;
	}

	public void setDTODriverEmployee(DTONumber DTODriverEmployee) {
		this.DTODriverEmployee = DTODriverEmployee;
	}

	public DTOCodeDesc getDTOTruck() {
		return DTOTruck;
	}

	public void setDTOTruck(DTOCodeDesc DTOTruck) {
		this.DTOTruck = DTOTruck;
	}

	public DTOReasonCode getDTOReasonCode() {
		return DTOReasonCode;
	}

	public void setDTOReasonCode(DTOReasonCode DTOReasonCode) {
		this.DTOReasonCode = DTOReasonCode;
	}

	public boolean isHasModifications() {
		return hasModifications;
	}

	public void setHasModifications(boolean hasModifications) {
		this.hasModifications = hasModifications;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	/**
	 * Narrows the inherited copy to WorkOrder; the cast succeeds only if PersistentObject.makeCopy
	 * returns an object of the runtime class, otherwise it throws ClassCastException. Whether
	 * allWorkOrderLines and the linked orders are shared or duplicated is decided by the inherited
	 * method.
	 */
	@Override
	public WorkOrder makeCopy() {
		return (WorkOrder) super.makeCopy();
	}

	/**
	 * Readable name of a work order origin, used in messages: 6 sales note, 7 credit note,
	 * 8 stock delivery, 9 internal purchase order, 10 mounting order, 11 dismounting order;
	 * any other origin is shown as its number.
	 */
	public static String fromIntOriginToStringOrigin(int origin) {
		// Static and free of instance state, so it can label an origin before any WorkOrder
		// exists; for example, 9 reaches its case and returns "Internal purchase order".
		switch (origin) {
			case 6:
				return "Sales note";
			case 7:
				return "Credit note";
			case 8:
				return "Stock delivery";
			case 9:
				return "Internal purchase order";
			case 10:
				return "Mounting order";
			case 11:
				return "Dismounting order";
			default:
				// Codes without a case, such as 5 or -1, come back as "5" and "-1", so the result
				// is never null.
				return String.valueOf(origin);
		}
	}

}
