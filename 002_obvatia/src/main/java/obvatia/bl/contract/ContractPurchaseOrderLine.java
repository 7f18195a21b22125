/*
 * Holds one line of a contract purchase order: product, size definition, finishing method,
 * quantity, price, service type, invoiced amount, line number and a cancelled flag. It also holds
 * optional customer and wearer references. The line points back to its order, the dbFlag field
 * carries the pending database action, and the setters store their values without checks.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Line of a contract purchase order: product, size, finishing method and quantity at a price.
 */
public class ContractPurchaseOrderLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * This is a back-reference only; setting it does not add this line to the order's list of
	 * lines.
	 */
	private ContractPurchaseOrder contractPurchaseOrder;
	private Customer customer;
	private FinishingMethod finishingMethod;
	private double invoicedAmount;
	/**
	 * The line number is stored as given, so duplicates or gaps within one order are not prevented
	 * here.
	 */
	private int lineNumber;
	/**
	 * Price and quantity are separate fields, and no line total is stored. For example, a quantity
	 * of 3 at a price of 12.5 gives 37.5 only when a caller multiplies them.
	 */
	private double price;
	private Product product;
	private int quantity;
	private int serviceType;
	private SizeDefinition sizeDefinition;
	private Wearer wearer;
	/**
	 * Cancelling only sets this flag. The line stays in its order's list and keeps its quantity,
	 * price and invoiced amount.
	 */
	private boolean cancelled;

	public ContractPurchaseOrderLine() {
		super();
	}

	public ContractPurchaseOrderLine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public double getInvoicedAmount() {
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
