/*
 * Holds one line of a client delivery note: product, size and finishing method, counted and
 * scanned quantities in and out, two nullable prices, cost center, invoice line and business unit.
 * It implements IPOChild, carries a char flag and points back to its note by object reference. All
 * values are stored as given; no quantity or price is derived here.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Line of a client delivery note: quantities scanned and counted in and out of one product,
 * size and finishing method, with its prices and invoice line.
 */
public class ClientDeliveryNoteLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * The four quantities, counted in and out and scanned in and out, are independent ints.
	 * Nothing here compares them, so for example 10 counted in against 9 scanned out is stored
	 * without complaint.
	 */
	private int qtyCountedOut;
	/**
	 * Back reference to the owning note; addClientDeliveryNoteLine on the note does not set it, so
	 * it stays null until setClientDeliveryNote is called.
	 */
	private ClientDeliveryNote clientDeliveryNote;
	private int origin;
	private int qtyCountedIn;
	private InvoiceLine invoiceLine;
	/**
	 * price and priceOnDelNote are boxed Doubles that can be null independently; unboxing a null
	 * one throws NullPointerException.
	 */
	private Double price;
	private CostCenter costCenter;
	private Double priceOnDelNote;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Line-level business unit, kept separately from the business units on the note; nothing keeps
	 * them equal.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private int qtyScannedOut;
	private int qtyScannedIn;
	/**
	 * Integer code stored as given; it reads 0 when unset.
	 */
	private int selfPayment;
	/**
	 * Char flag of the same type as on ClientContactPerson; it holds the char zero value until
	 * set.
	 */
	private char dbFlag;
	/**
	 * Defaults to false when never set.
	 */
	private boolean noDepartmentBudget;

	public ClientDeliveryNoteLine() {
		super();
	}

	public ClientDeliveryNoteLine(long id) {
		super(id);
	}

	public int getQtyCountedOut() {
		return qtyCountedOut;
	}

	public void setQtyCountedOut(int qtyCountedOut) {
		this.qtyCountedOut = qtyCountedOut;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getQtyCountedIn() {
		return qtyCountedIn;
	}

	public void setQtyCountedIn(int qtyCountedIn) {
		this.qtyCountedIn = qtyCountedIn;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Double getPriceOnDelNote() {
		return priceOnDelNote;
	}

	public void setPriceOnDelNote(Double priceOnDelNote) {
		this.priceOnDelNote = priceOnDelNote;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public int getQtyScannedOut() {
		return qtyScannedOut;
	}

	public void setQtyScannedOut(int qtyScannedOut) {
		this.qtyScannedOut = qtyScannedOut;
	}

	public int getQtyScannedIn() {
		return qtyScannedIn;
	}

	public void setQtyScannedIn(int qtyScannedIn) {
		this.qtyScannedIn = qtyScannedIn;
	}

	public int getSelfPayment() {
		return selfPayment;
	}

	public void setSelfPayment(int selfPayment) {
		this.selfPayment = selfPayment;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}
}
