/*
 * Holds a customer's link to one activity, together with the business units, two sales employees,
 * invoice frequency, advance period, cut-off date and invoicing flags. It is a persistent object
 * whose id goes to the superclass. Three boolean flags record which of three invoicing values a
 * request defines. fillDefaultValues resets the invoicing values but leaves those flags and the
 * linked objects alone. Every accessor stores or returns its field as is, with no checks, so null
 * references are accepted.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Activity;

import java.sql.Date;

/**
 * An activity of a customer with the business units that process and invoice it and its invoicing settings.
 */
public class CustomerActivities extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The linked objects and the invoice frequency are reference fields that start as null and
	 * stay so until a setter fills them.
	 */
	private Activity activity;
	private String activityReference;
	private Customer customer;
	/**
	 * java.sql.Date values, set to null by fillDefaultValues.
	 */
	private Date cutOffDate;
	/**
	 * No setter checks that this date is not after toDateInAdvance.
	 */
	private Date fromDateInAdvance;
	private BusinessUnit internalProcessingBU;
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceFrequency invoiceFrequency;
	private BusinessUnit processBusinessUnit;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private Date toDateInAdvance;
	/**
	 * Each of the three def flags pairs with one value: this one with finalInvoiceCreated,
	 * defIncludeNotActiv with includeNotActivityRelCharges, and defSeparateInv with
	 * separateInvoice.
	 */
	private boolean defFinalInvCreate;
	private boolean defIncludeNotActiv;
	private boolean defSeparateInv;
	/**
	 * Plain boolean fields, so they start as false under every constructor until a setter or
	 * fillDefaultValues runs.
	 */
	private boolean finalInvoiceCreated;
	private boolean includeNotActivityRelCharges;
	private boolean separateInvoice;

	/**
	 * All three def flags stay false here, so an object built this way marks none of the invoicing
	 * values as defined by a request.
	 */
	public CustomerActivities() {
		super();
	}

	public CustomerActivities(long id) {
		super(id);
	}

	/**
	 * New activity for a web service request; the flags tell which of the invoicing values
	 * (final invoice created, separate invoice, charges not related to an activity) the request
	 * defines, so that only those overwrite the stored values.
	 */
	public CustomerActivities(boolean defFinalInvCreate, boolean defSeparateInv, boolean defIncludeNotActiv) {
		// Only the three flags are set here; the invoicing values they refer to keep their false
		// defaults until set separately.
		super();
		this.defFinalInvCreate = defFinalInvCreate;
		this.defSeparateInv = defSeparateInv;
		this.defIncludeNotActiv = defIncludeNotActiv;
	}

	/**
	 * Puts the invoicing settings of a new activity to their defaults: no separate invoice, charges
	 * not related to an activity not included, no final invoice created yet, no cut-off date, no
	 * advance period and no reference.
	 */
	public void fillDefaultValues() {
		// Call this before copying values into the object, because it overwrites all three
		// booleans and the four other fields without regard to the def flags.
		separateInvoice = false;
		includeNotActivityRelCharges = false;
		finalInvoiceCreated = false;
		// Each date and the reference are set to null here rather than to some placeholder, so
		// code that reads them must handle null.
		cutOffDate = null;
		fromDateInAdvance = null;
		toDateInAdvance = null;
		activityReference = null;
	}

	/**
	 * Shallow copy with the same ID and values.
	 */
	@Override
	public CustomerActivities makeCopy() {
		// The cast compiles because the return type is narrowed, but it throws ClassCastException
		// at run time if the superclass returns an object of another type.
		return (CustomerActivities) super.makeCopy();
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getActivityReference() {
		return activityReference;
	}

	public void setActivityReference(String activityReference) {
		this.activityReference = activityReference;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public Date getFromDateInAdvance() {
		return fromDateInAdvance;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance) {
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public Date getToDateInAdvance() {
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance) {
		this.toDateInAdvance = toDateInAdvance;
	}

	public boolean isDefFinalInvCreate() {
		return defFinalInvCreate;
	}

	public void setDefFinalInvCreate(boolean defFinalInvCreate) {
		this.defFinalInvCreate = defFinalInvCreate;
	}

	public boolean isDefIncludeNotActiv() {
		return defIncludeNotActiv;
	}

	public void setDefIncludeNotActiv(boolean defIncludeNotActiv) {
		this.defIncludeNotActiv = defIncludeNotActiv;
	}

	public boolean isDefSeparateInv() {
		return defSeparateInv;
	}

	public void setDefSeparateInv(boolean defSeparateInv) {
		this.defSeparateInv = defSeparateInv;
	}

	public boolean isFinalInvoiceCreated() {
		return finalInvoiceCreated;
	}

	public void setFinalInvoiceCreated(boolean finalInvoiceCreated) {
		this.finalInvoiceCreated = finalInvoiceCreated;
	}

	public boolean isIncludeNotActivityRelCharges() {
		return includeNotActivityRelCharges;
	}

	public void setIncludeNotActivityRelCharges(boolean includeNotActivityRelCharges) {
		this.includeNotActivityRelCharges = includeNotActivityRelCharges;
	}

	public boolean isSeparateInvoice() {
		return separateInvoice;
	}

	public void setSeparateInvoice(boolean separateInvoice) {
		this.separateInvoice = separateInvoice;
	}
}
