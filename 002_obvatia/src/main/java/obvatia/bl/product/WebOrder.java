/*
 * Holds an order entered on the web portal: the customer, the web users involved, reference and
 * number, status and origin codes, the entry date, delivery date and deadline, and the order
 * lines. Every member is a plain accessor; the lines are linked both ways only if whoever builds
 * the order also sets each line's webOrder.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Order entered by a customer on the web portal.
 */
public class WebOrder extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from webUser, so the user who created the order and the user now linked to it can
	 * differ.
	 */
	private WEBUser creationWebUser;
	private Customer customer;
	private String customerReference;
	private String dayDescription;
	/**
	 * A Timestamp, unlike the Date fields, so it keeps the time of day as well as the day.
	 */
	private Timestamp deadline;
	private Date deliveryDate;
	private Date orderEntryDate;
	/**
	 * Numeric code with no meaning defined in this class; it is stored as given.
	 */
	private int origin;
	private String overruleDelStd;
	private BusinessUnit processingBusinessUnit;
	/**
	 * Plain flag set by callers; nothing in this class reads it.
	 */
	private boolean selected;
	private int status;
	/**
	 * Null until it is set; the order does not create the list itself.
	 */
	private ArrayList<WebOrderLine> webOrderLines;
	private long webOrderNumber;
	private WEBUser webUser;

	public WebOrder() {
		super();
	}

	public WebOrder(long id) {
		super(id);
	}

	public ArrayList<WebOrderLine> getWebOrderLines() {
		return webOrderLines;
	}

	/**
	 * Stores the caller's list and does not point the lines back to this order.
	 */
	public void setWebOrderLines(ArrayList<WebOrderLine> webOrderLines) {
		this.webOrderLines = webOrderLines;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getOverruleDelStd() {
		return overruleDelStd;
	}

	public void setOverruleDelStd(String overruleDelStd) {
		this.overruleDelStd = overruleDelStd;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public long getWebOrderNumber() {
		return webOrderNumber;
	}

	public void setWebOrderNumber(long webOrderNumber) {
		this.webOrderNumber = webOrderNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getOrderEntryDate() {
		return orderEntryDate;
	}

	public void setOrderEntryDate(Date orderEntryDate) {
		this.orderEntryDate = orderEntryDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public WEBUser getCreationWebUser() {
		return creationWebUser;
	}

	public void setCreationWebUser(WEBUser creationWebUser) {
		this.creationWebUser = creationWebUser;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public String getDayDescription() {
		return dayDescription;
	}

	public void setDayDescription(String dayDescription) {
		this.dayDescription = dayDescription;
	}

	public Timestamp getDeadline() {
		return deadline;
	}

	public void setDeadline(Timestamp deadline) {
		this.deadline = deadline;
	}
}
