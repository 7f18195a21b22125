/*
 * Holds the header of one purchase order: its number, status, customer, supplier, stockrooms,
 * business units, currency, priority and a series of dates and user ids for approval,
 * confirmation, export, receiving and cancellation. The order lines sit in a raw ArrayList that
 * starts empty and is handed out and replaced by reference. Related objects are held as
 * references, while users are held only as long ids and the delivery point link as a nullable
 * Long. Every setter stores its value without checks.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;

/**
 * Purchase order header of the garment module, with the values its persistence delegate loads and stores.
 */
public class PurchaseOrderHeader extends PersistentObject {

	/**
	 * Fixed serial version; changing it makes previously serialised headers fail to deserialise
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private Status status;
	private Customer customer;
	/**
	 * Three stockroom references are kept apart, stockRoom, shipToStockroom and
	 * supplyingStockroom; nothing here keeps them equal or distinct.
	 */
	private StockRoom stockRoom;
	/**
	 * java.sql.Date values, which by convention carry the date without the time of day; each is
	 * null until set.
	 */
	private Date cancelDate;
	private Date confirmDate;
	/**
	 * Starts as an empty list, so a new header reports no lines rather than null; only
	 * setAllPurchaseOrderLines(null) makes it null. The list is raw, so elements come back as
	 * Object and callers must cast them.
	 */
	private ArrayList allPurchaseOrderLines = new ArrayList();
	private Date exportDate;
	private long purchaseOrderNumber;
	private PlantCompany plantCompany;
	private Date approvalDate;
	/**
	 * Users in this class are long ids, not profile objects; 0 is the default and cannot be told
	 * apart from a real id 0.
	 */
	private long approvalUser_id;
	private Supplier supplier;
	private BusinessUnit businessUnit;
	/**
	 * purchaseorderType, ordertype, shipTo, origin and priority are raw int codes with no range
	 * check here.
	 */
	private int purchaseorderType;
	/**
	 * businessUnit and creationBusinessUnit are independent references and may differ, match or be
	 * null.
	 */
	private BusinessUnit creationBusinessUnit;
	private int shipTo;
	private StockRoom shipToStockroom;
	private int exportBatchnumber;
	private String remark;
	private Date finExpDate;
	private ShipmentType shipmentType;
	private int ordertype;
	private Date orderDate;
	private long exportUser_id;
	private long confirmedUser_id;
	private Date firstReceivingDate;
	private Date lastReceivingDate;
	private Currency currency;
	private int origin;
	private long cancelUser_id;
	/**
	 * A double, so totals built from it may show binary rounding; for example 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private double orderAmount;
	private boolean processedToWorkOrder;
	/**
	 * Boxed so it can be null when there is no link, unlike the primitive ids; unboxing a null
	 * value into a long throws NullPointerException.
	 */
	private Long deliveryPointLinkId;
	private StockRoom supplyingStockroom;
	private int priority;
	private Date requestedDate;
	/**
	 * A priority object is kept alongside the int priority field, and nothing here keeps the two
	 * in step.
	 */
	private OrderPriority orderPriority;
	private long orderUser_id;

	public PurchaseOrderHeader() {
		super();
	}

	public PurchaseOrderHeader(long id) {
		super(id);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(Date cancelDate) {
		this.cancelDate = cancelDate;
	}

	public Date getConfirmDate() {
		return confirmDate;
	}

	public void setConfirmDate(Date confirmDate) {
		this.confirmDate = confirmDate;
	}

	/**
	 * Returns the live list, not a copy, so a caller that adds or removes lines changes this
	 * header directly.
	 */
	public ArrayList getAllPurchaseOrderLines() {
		return allPurchaseOrderLines;
	}

	/**
	 * Keeps the caller's list itself, so caller and header share one list from then on.
	 */
	public void setAllPurchaseOrderLines(ArrayList allPurchaseOrderLines) {
		this.allPurchaseOrderLines = allPurchaseOrderLines;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public PlantCompany getPlantCompany() {
		return plantCompany;
	}

	public void setPlantCompany(PlantCompany plantCompany) {
		this.plantCompany = plantCompany;
	}

	public Date getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.approvalDate = approvalDate;
	}

	public long getApprovalUser_id() {
		return approvalUser_id;
	}

	public void setApprovalUser_id(long approvalUser_id) {
		this.approvalUser_id = approvalUser_id;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getPurchaseorderType() {
		return purchaseorderType;
	}

	public void setPurchaseorderType(int purchaseorderType) {
		this.purchaseorderType = purchaseorderType;
	}

	public BusinessUnit getCreationBusinessUnit() {
		return creationBusinessUnit;
	}

	public void setCreationBusinessUnit(BusinessUnit creationBusinessUnit) {
		this.creationBusinessUnit = creationBusinessUnit;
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

	public int getExportBatchnumber() {
		return exportBatchnumber;
	}

	public void setExportBatchnumber(int exportBatchnumber) {
		this.exportBatchnumber = exportBatchnumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getFinExpDate() {
		return finExpDate;
	}

	public void setFinExpDate(Date finExpDate) {
		this.finExpDate = finExpDate;
	}

	public ShipmentType getShipmentType() {
		return shipmentType;
	}

	public void setShipmentType(ShipmentType shipmentType) {
		this.shipmentType = shipmentType;
	}

	public int getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(int ordertype) {
		this.ordertype = ordertype;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public long getExportUser_id() {
		return exportUser_id;
	}

	public void setExportUser_id(long exportUser_id) {
		this.exportUser_id = exportUser_id;
	}

	public long getConfirmedUser_id() {
		return confirmedUser_id;
	}

	public void setConfirmedUser_id(long confirmedUser_id) {
		this.confirmedUser_id = confirmedUser_id;
	}

	public Date getFirstReceivingDate() {
		return firstReceivingDate;
	}

	public void setFirstReceivingDate(Date firstReceivingDate) {
		this.firstReceivingDate = firstReceivingDate;
	}

	public Date getLastReceivingDate() {
		return lastReceivingDate;
	}

	public void setLastReceivingDate(Date lastReceivingDate) {
		this.lastReceivingDate = lastReceivingDate;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getCancelUser_id() {
		return cancelUser_id;
	}

	public void setCancelUser_id(long cancelUser_id) {
		this.cancelUser_id = cancelUser_id;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public boolean isProcessedToWorkOrder() {
		return processedToWorkOrder;
	}

	public void setProcessedToWorkOrder(boolean processedToWorkOrder) {
		this.processedToWorkOrder = processedToWorkOrder;
	}

	public Long getDeliveryPointLinkId() {
		return deliveryPointLinkId;
	}

	public void setDeliveryPointLinkId(Long deliveryPointLinkId) {
		this.deliveryPointLinkId = deliveryPointLinkId;
	}

	public StockRoom getSupplyingStockroom() {
		return supplyingStockroom;
	}

	public void setSupplyingStockroom(StockRoom supplyingStockroom) {
		this.supplyingStockroom = supplyingStockroom;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}

	public OrderPriority getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(OrderPriority orderPriority) {
		this.orderPriority = orderPriority;
	}

	public long getOrderUser_id() {
		return orderUser_id;
	}

	public void setOrderUser_id(long orderUser_id) {
		this.orderUser_id = orderUser_id;
	}

}
