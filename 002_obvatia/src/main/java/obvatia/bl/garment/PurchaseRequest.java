/*
 * Carries one purchase request as mutable state: the grade, stock room, customer, product,
 * supplier, supplier product and size it concerns, the requested and ordered quantities as longs,
 * dates, a price and two best-choice flags. Setters store their arguments as given, with no checks
 * across fields. makeCopy narrows the inherited copy to this type, so callers need no cast.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;

/**
 * Purchase request of the garment module, with the values its persistence delegate loads and stores.
 */
public class PurchaseRequest extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private QualityGrade requestedGrade;
	private StockRoom stockRoom;
	private Customer customer;
	private Product product;
	private Supplier supplier;
	private SupplierProduct supplierProduct;
	private SizeDefinition sizeDefinition;
	/**
	 * priority and requestType are plain ints with no range check, and nothing in this class sorts
	 * requests by priority.
	 */
	private int priority;
	/**
	 * The quantities here are longs, while PurchaseOrderLine counts in ints, so moving a value
	 * above 2147483647 into an order line needs a narrowing cast, and that cast would wrap.
	 */
	private long requestedStock;
	private long requestedDirectIssue;
	private Date requestedDate;
	/**
	 * calculatedOrder and quantityOrder are stored separately, and setting one never changes the
	 * other.
	 */
	private long calculatedOrder;
	private long quantityOrder;
	private Date expectedDeliveryDate;
	/**
	 * A double, so the price is held approximately in binary floating point.
	 */
	private double purchasePrice;
	/**
	 * bestPrice and bestTerms are independent, so both may be true or both false at once.
	 */
	private boolean bestPrice;
	private boolean bestTerms;
	private int requestType;

	public PurchaseRequest() {
		super();
	}

	public PurchaseRequest(long id) {
		super(id);
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public SupplierProduct getSupplierProduct() {
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct) {
		this.supplierProduct = supplierProduct;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getRequestedStock() {
		return requestedStock;
	}

	public void setRequestedStock(long requestedStock) {
		this.requestedStock = requestedStock;
	}

	public long getRequestedDirectIssue() {
		return requestedDirectIssue;
	}

	public void setRequestedDirectIssue(long requestedDirectIssue) {
		this.requestedDirectIssue = requestedDirectIssue;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}

	public long getCalculatedOrder() {
		return calculatedOrder;
	}

	public void setCalculatedOrder(long calculatedOrder) {
		this.calculatedOrder = calculatedOrder;
	}

	public long getQuantityOrder() {
		return quantityOrder;
	}

	public void setQuantityOrder(long quantityOrder) {
		this.quantityOrder = quantityOrder;
	}

	public Date getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public boolean isBestPrice() {
		return bestPrice;
	}

	public void setBestPrice(boolean bestPrice) {
		this.bestPrice = bestPrice;
	}

	public boolean isBestTerms() {
		return bestTerms;
	}

	public void setBestTerms(boolean bestTerms) {
		this.bestTerms = bestTerms;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	/**
	 * Covariant override that returns the inherited copy cast to PurchaseRequest, so it throws
	 * ClassCastException if PersistentObject.makeCopy returns an object of another class; which
	 * fields are copied, and how deeply, is decided there.
	 */
	@Override
	public PurchaseRequest makeCopy() {
		return (PurchaseRequest) super.makeCopy();
	}

}
