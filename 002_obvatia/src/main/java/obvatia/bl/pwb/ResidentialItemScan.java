/*
 * Records one scan of a unique residential item as a snapshot of the item, the session and the
 * calendar at scan time. The four-argument constructor asks UniqueResidentialItemProduct.makeScan
 * for a freshly stamped scan, copies that scan's fields into this object, and then sets the route.
 * Batch, batch number, client delivery-note line and note number are not filled by that path and
 * stay at their defaults until their setters are called. The remaining members are plain getters
 * and setters.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;

/**
 * Scan of a residential item: which item was scanned when, where and by which transaction,
 * with the client, product and route it had at that moment.
 */
public class ResidentialItemScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long so that null can stand for a missing number; copyFrom does not copy this field or
	 * clientDeliveryNoteNumber, so both are filled only through their setters.
	 */
	private Long batchNumber;
	private Long clientDeliveryNoteNumber;
	private Batch batch;
	private ClientDeliveryNoteLine clientDeliveryNoteLine;
	private String scanStation;
	private Timestamp scanTimestamp;
	/**
	 * The scanned item; makeScan sets it to the UniqueResidentialItemProduct it was called on.
	 */
	private UniqueResidentialItem uniqueResidentialItem;
	private Route route;
	/**
	 * In makeScan, year, week and dayNo are derived through ABSUtil from the same instant as
	 * scanTimestamp, so all three describe the day of the timestamp.
	 */
	private int year;
	private int week;
	private int dayNo;
	/**
	 * makeScan always sets this to 0.
	 */
	private long employeeNumber;
	private Product product;
	private FinishingMethod finishingMethod;
	private BusinessUnit businessUnit;
	/**
	 * Holds the item's primary ID as read at scan time; since a String cannot change, this value
	 * stays as read even if the item later gets another one.
	 */
	private String primaryID;
	private Customer customer;
	private Client client;
	private DepartmentRoom departmentRoom;
	private Status status;
	private Stay stay;
	private SizeDefinition sizeDefinition;
	/**
	 * Kind of scan; it is passed from the constructor argument through makeScan unchanged.
	 */
	private TransactionType transactionType;

	public ResidentialItemScan() {
		super();
	}

	public ResidentialItemScan(long id) {
		super(id);
	}

	/**
	 * Scan of the given item for the session and transaction type, stamped now (see
	 * {@link UniqueResidentialItemProduct#makeScan}), on the given delivery route.
	 */
	public ResidentialItemScan(UserSession userSession, UniqueResidentialItemProduct item, Route route,
			TransactionType transactionType) {
		// Runs the no-argument constructor first, so PersistentObject is set up before any field
		// is copied in.
		this();
		// makeScan builds a second, temporary scan; only its field values are kept, and that
		// object is not used after the copy.
		ResidentialItemScan scan = item.makeScan(userSession, transactionType);
		// copyFrom touches neither the route nor the batch or delivery-note fields, so the route
		// set next is the only one of those filled by this constructor.
		copyFrom(scan);
		// The route is the one value from the caller that makeScan does not supply.
		this.route = route;
	}

	/**
	 * Copies field by field and shares the referenced objects such as product and client rather
	 * than cloning them; route, batch, batchNumber, clientDeliveryNoteLine,
	 * clientDeliveryNoteNumber and the id are not copied.
	 */
	private void copyFrom(ResidentialItemScan scan) {
		// The persistence timestamp belongs to PersistentObject and is copied through its setter;
		// when the source comes from makeScan it equals scanTimestamp.
		setTimestamp(scan.getTimestamp());
		scanTimestamp = scan.scanTimestamp;
		uniqueResidentialItem = scan.uniqueResidentialItem;
		primaryID = scan.primaryID;
		client = scan.client;
		customer = scan.customer;
		departmentRoom = scan.departmentRoom;
		status = scan.status;
		stay = scan.stay;
		product = scan.product;
		sizeDefinition = scan.sizeDefinition;
		finishingMethod = scan.finishingMethod;
		businessUnit = scan.businessUnit;
		scanStation = scan.scanStation;
		year = scan.year;
		week = scan.week;
		dayNo = scan.dayNo;
		employeeNumber = scan.employeeNumber;
		transactionType = scan.transactionType;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}

	public void setClientDeliveryNoteNumber(Long clientDeliveryNoteNumber) {
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public ClientDeliveryNoteLine getClientDeliveryNoteLine() {
		return clientDeliveryNoteLine;
	}

	public void setClientDeliveryNoteLine(ClientDeliveryNoteLine clientDeliveryNoteLine) {
		this.clientDeliveryNoteLine = clientDeliveryNoteLine;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}
}
