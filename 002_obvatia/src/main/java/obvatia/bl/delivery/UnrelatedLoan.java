/*
 * Persistent loan record for one customer, product and size, holding dates and four quantities
 * stored unchecked. Only the outstanding quantity is derived, and it is computed on each call
 * rather than stored. The packing note line is a nullable Long ID rather than an object, so a
 * missing link is null instead of zero.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Loan of products not related to the customer's contract: quantities delivered and returned
 * and the date they are expected back; the quantity not returned is billed as loss.
 */
public class UnrelatedLoan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	/** packing note line that delivered the loan, null when none */
	private Long packingNoteLineID;
	private String referenceNumber;
	private Date startDate;
	/**
	 * The expected and actual return dates are separate fields; nothing here sets the return date
	 * when quantities come back.
	 */
	private Date expectedReturnDate;
	private Date returnDate;
	private int deliveredQty;
	private int returnedQty;
	private int correctedReturnedQty;
	/**
	 * The quantity billed for loss is stored as given and does not enter the outstanding
	 * calculation.
	 */
	private int billedForLossQty;

	public UnrelatedLoan() {
		super();
	}

	public UnrelatedLoan(long id) {
		super(id);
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

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(Long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpectedReturnDate() {
		return expectedReturnDate;
	}

	public void setExpectedReturnDate(Date expectedReturnDate) {
		this.expectedReturnDate = expectedReturnDate;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public int getReturnedQty() {
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty) {
		this.returnedQty = returnedQty;
	}

	public int getCorrectedReturnedQty() {
		return correctedReturnedQty;
	}

	public void setCorrectedReturnedQty(int correctedReturnedQty) {
		this.correctedReturnedQty = correctedReturnedQty;
	}

	public int getBilledForLossQty() {
		return billedForLossQty;
	}

	public void setBilledForLossQty(int billedForLossQty) {
		this.billedForLossQty = billedForLossQty;
	}

	/**
	 * Quantity still out at the customer: delivered minus returned and corrected.
	 */
	public int getOutstandingQty() {
		// Corrected returns count as returned: delivered 10, returned 6 and corrected 1 give 3.
		// The result is not clamped, so returns above the delivered quantity give a negative
		// number. The quantity billed for loss is not subtracted.
		return deliveredQty - returnedQty - correctedReturnedQty;
	}
}
