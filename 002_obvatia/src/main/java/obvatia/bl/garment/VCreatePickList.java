/*
 * Carries one result row used when building a pick list. It holds a stock reservation per grade
 * with its stockroom, product, size, grade and customer ownership, plus a requested quantity. It
 * also carries summed quantities of non-unique, unique and modified unique stock, an indication of
 * whether enough quantity is available, and the work order and line served. The object only stores
 * values set by whoever fills it and derives nothing itself.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreatePickList: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VCreatePickList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * An int code, not a reference to this package's StockType class, so no StockType object is
	 * reachable from here.
	 */
	private int stockType;
	/**
	 * Quantities here are int, while StockValueAvgpp and StockValueFifo use long; copying a long
	 * into these fields needs a cast that wraps above 2147483647.
	 */
	private int quantity;
	/**
	 * The three sums are stored separately; nothing here adds them up or compares them with
	 * quantity.
	 */
	private int sumQuantityNonUnique;
	private int sumQuantityUnique;
	private int sumQuantityUniqueWithModifications;
	/**
	 * enoughQty and enoughQtyValue are independent fields; setting one does not update the other,
	 * so code that reads both must fill both.
	 */
	private boolean enoughQty;
	private WorkOrderLine workOrderLine;
	private WorkOrder workOrder;
	private int enoughQtyValue;
	private StockRoom stockRoom;
	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade qualityGrade;
	/**
	 * customerOwned and customer are set independently; a true flag does not guarantee a customer
	 * is present.
	 */
	private boolean customerOwned;
	private Customer customer;
	private int origin;

	public VCreatePickList() {
		super();
	}

	public VCreatePickList(long id) {
		super(id);
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getSumQuantityNonUnique() {
		return sumQuantityNonUnique;
	}

	public void setSumQuantityNonUnique(int sumQuantityNonUnique) {
		this.sumQuantityNonUnique = sumQuantityNonUnique;
	}

	public int getSumQuantityUnique() {
		return sumQuantityUnique;
	}

	public void setSumQuantityUnique(int sumQuantityUnique) {
		this.sumQuantityUnique = sumQuantityUnique;
	}

	public int getSumQuantityUniqueWithModifications() {
		return sumQuantityUniqueWithModifications;
	}

	public void setSumQuantityUniqueWithModifications(int sumQuantityUniqueWithModifications) {
		this.sumQuantityUniqueWithModifications = sumQuantityUniqueWithModifications;
	}

	public boolean getEnoughQty() {
		return enoughQty;
	}

	public void setEnoughQty(boolean enoughQty) {
		this.enoughQty = enoughQty;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public int getEnoughQtyValue() {
		return enoughQtyValue;
	}

	public void setEnoughQtyValue(int enoughQtyValue) {
		this.enoughQtyValue = enoughQtyValue;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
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

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

}
