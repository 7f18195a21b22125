/*
 * Data holder for one open line of a residential delivery note. Each field is read and written
 * only through its own getter and setter, and the class adds no checks, defaults or derived values
 * beyond the two superclass constructors. Java's defaults apply until a setter runs, so every
 * reference field starts null and stopNumber and qtyOut start at zero. One line ties a quantity of
 * one product, size and finishing method to a delivery date, a customer hierarchy, three business
 * units and a place on a route.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Line of a residential delivery note not yet on a packing note: product quantities with the
 * customer, route stop and business units.
 */
public class ResidentialDeliveryNoteLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * java.sql.Date holds a date without a time of day, as used by JDBC.
	 */
	private Date deliveryDate;
	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	/**
	 * Processing, internal and invoice business units are stored separately; nothing here links
	 * them, so they may be the same unit or three different ones.
	 */
	private BusinessUnit processBU;
	private BusinessUnit internalBU;
	private BusinessUnit invoiceBU;
	/**
	 * The class never sets this itself; a packing note is attached only through setPackingNote.
	 */
	private PackingNote packingNote;
	private Route route;
	/**
	 * A primitive int, so an unset stop number reads as 0 and cannot be told apart from stop 0 by
	 * this field alone; it is kept beside the Stop reference with nothing keeping the two in step.
	 */
	private int stopNumber;
	private RouteControl routeControl;
	private Stop stop;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Quantity as a plain int with no range check; whatever value is passed, including zero or a
	 * negative one, is stored as given.
	 */
	private int qtyOut;

	/**
	 * Creates an empty line; the constructor taking an id passes that key on to PersistentObject.
	 */
	public ResidentialDeliveryNoteLine() {
		super();
	}

	public ResidentialDeliveryNoteLine(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU) {
		this.internalBU = internalBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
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

	public int getQtyOut() {
		return qtyOut;
	}

	public void setQtyOut(int qtyOut) {
		this.qtyOut = qtyOut;
	}
}
