/*
 * Holds one record of goods received into a stockroom. The record covers the product, its size and
 * quality grade, the quantity, the customer and purchase order, the receipt number, the processing
 * business unit and the time of receipt. The no-argument and id constructors only call
 * PersistentObject, while the full constructor fills most values in one call. The full constructor
 * leaves rowCode, locationCode, workstationCode and purchaseOrderHeader unset, so those stay null
 * until their setters are called. Every getter and setter reads or writes its field directly, with
 * no checks.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Receive in stock history of the garment module, with the values its persistence delegate loads and stores.
 */
public class ReceiveInStockHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ReasonCode reasonCode;
	private StockRoom stockRoom;
	private String rowCode;
	private String locationCode;
	/**
	 * Held as int even though the full constructor takes the quantity as long; the cast there
	 * decides what ends up here.
	 */
	private int quantity;
	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade qualityGrade;
	private boolean customerOwned;
	private Customer customer;
	private PurchaseOrderHeader purchaseOrderHeader;
	/**
	 * Kept apart from purchaseOrderHeader: setting either one leaves the other unchanged.
	 */
	private long purchaseOrderNumber;
	private long receiptNumber;
	private BusinessUnit processBusinessUnit;
	/**
	 * Null after the no-argument and id constructors; only the full constructor and setReceiveDate
	 * fill it.
	 */
	private Timestamp receiveDate;
	private String workstationCode;

	public ReceiveInStockHistory() {
		super();
	}

	public ReceiveInStockHistory(long id) {
		super(id);
	}

	/**
	 * Receipt of items into a stockroom, recorded by the given business unit at the given time
	 * (milliseconds).
	 */
	public ReceiveInStockHistory(BusinessUnit processBusinessUnit, StockRoom stockRoom, ReasonCode reasonCode,
			Customer customer, Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade,
			boolean customerOwned, long purchaseOrderNumber, long receiptNumber, long quantity, int quantityCorrection,
			long receiveTime) {
		super();
		this.processBusinessUnit = processBusinessUnit;
		this.stockRoom = stockRoom;
		this.reasonCode = reasonCode;
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		this.purchaseOrderNumber = purchaseOrderNumber;
		this.receiptNumber = receiptNumber;
		// The long quantity and the int correction are added in long arithmetic and then narrowed
		// to int, so a sum outside the int range wraps rather than failing; e.g. quantity 10 with
		// correction -2 stores 8.
		this.quantity = (int) (quantity + quantityCorrection);
		// receiveTime is read as milliseconds since the epoch, as java.sql.Timestamp expects; e.g.
		// 0 gives the epoch instant itself.
		this.receiveDate = new Timestamp(receiveTime);
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Stores the value as given; unlike the full constructor, no correction is added.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(long receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Timestamp getReceiveDate() {
		return receiveDate;
	}

	/**
	 * Keeps the given Timestamp object itself, so later changes to that mutable object show
	 * through here; null is accepted.
	 */
	public void setReceiveDate(Timestamp receiveDate) {
		this.receiveDate = receiveDate;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

}
