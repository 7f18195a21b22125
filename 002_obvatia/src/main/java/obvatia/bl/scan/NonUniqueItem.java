/*
 * Persistent record of one non-unique item line on a wearer inventory, holding its customer, flag,
 * rent and issue dates, loss charge and substitution data. All members are plain fields with
 * getters and setters; no method reads one field to set another, so callers keep related fields in
 * line themselves.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Non-unique items: a quantity of garments without own ID issued to a wearer inventory line.
 */
public class NonUniqueItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * chargedForLoss and lossChargeInvoiceLine are separate: setting the flag does not attach an
	 * invoice line, and a line can be set while the flag stays false.
	 */
	private boolean chargedForLoss;
	/**
	 * custID repeats the customer as a raw ID; setCustomer does not update it, so both must be set
	 * together for them to agree.
	 */
	private long custID;
	private Customer customer;
	private Flag flag;
	/**
	 * The flag and its start date are independent fields; a null flag with a start date, or the
	 * reverse, is not rejected here.
	 */
	private Date flagStartDate;
	private boolean freeItem;
	/**
	 * issueDate and startRentDate are java.sql.Date values kept apart; nothing here orders them or
	 * fills one from the other.
	 */
	private Date issueDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private ReasonCode reasonCode;
	private WorkOrderLine replacementWorkOrderLine;
	/**
	 * Plain int, 0 on a new object; nothing here makes it unique within the wearer inventory.
	 */
	private int sequenceNumber;
	private Date startRentDate;
	/**
	 * The substitute product, size and work order line are three independent references; changing
	 * one leaves the other two as they were.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	/**
	 * Stays null until set, since the constructors take nothing but the id.
	 */
	private WearerInventory wearerInventory;

	public NonUniqueItem() {
		super();
	}

	public NonUniqueItem(long id) {
		super(id);
	}

	public boolean isChargedForLoss() {
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss) {
		this.chargedForLoss = chargedForLoss;
	}

	public long getCustID() {
		return custID;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public boolean isFreeItem() {
		return freeItem;
	}

	public void setFreeItem(boolean freeItem) {
		this.freeItem = freeItem;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine() {
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}
}
