/*
 * Mutable bean for one row of pack data. Customer, department, distribution point, packing note
 * and delivery point are held as number objects. Product, size, finishing method and chain are
 * held as code objects. It also holds a delivery date, a ranking, a colour, a sequence byte and
 * three quantities. It has no logic, and its two constructors differ only in whether the ID is
 * set.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.DTONumber;

/**
 * Assemble packs data (transfer object).
 */
public class DTOAssemblePacks implements Serializable {

	private static final long serialVersionUID = 1L;

	private DTONumber customer;
	private DTONumber department;
	private DTONumber distributionPoint;
	private DTONumber packingNote;
	private int assembledQuantity;
	/**
	 * The ranking is held as text, so String.compareTo gives text order, in which "10" comes
	 * before "9".
	 */
	private String customerRanking;
	/**
	 * java.sql.Date is mutable through setTime, and the getter returns the stored object. Changing
	 * that object therefore changes this bean.
	 */
	private Date deliveryDate;
	private String finMethodColor;
	/**
	 * A byte holds -128 to 127. Filling it from an int needs a cast that wraps larger values, so
	 * (byte) 130 is -126.
	 */
	private byte packingNoteSequenceNumber;
	private int toBeDeliveredQuantity;
	private int toDoQuantity;
	private DTOCode chain;
	private DTOCodeDescription product;
	private DTONumber deliveryPoint;
	private DTOCode sizeDefinition;
	private DTOCode finishingMethod;
	private long id;

	public DTOAssemblePacks() {
	}

	/**
	 * Sets only the ID, leaving references null and numbers 0.
	 */
	public DTOAssemblePacks(long id) {
		this.id = id;
	}

	public DTONumber getCustomer() {
		return customer;
	}

	public void setCustomer(DTONumber customer) {
		this.customer = customer;
	}

	public DTONumber getDepartment() {
		return department;
	}

	public void setDepartment(DTONumber department) {
		this.department = department;
	}

	public DTONumber getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DTONumber distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DTONumber getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(DTONumber packingNote) {
		this.packingNote = packingNote;
	}

	public int getAssembledQuantity() {
		return assembledQuantity;
	}

	public void setAssembledQuantity(int assembledQuantity) {
		this.assembledQuantity = assembledQuantity;
	}

	public String getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getFinMethodColor() {
		return finMethodColor;
	}

	public void setFinMethodColor(String finMethodColor) {
		this.finMethodColor = finMethodColor;
	}

	public byte getPackingNoteSequenceNumber() {
		return packingNoteSequenceNumber;
	}

	public void setPackingNoteSequenceNumber(byte packingNoteSequenceNumber) {
		this.packingNoteSequenceNumber = packingNoteSequenceNumber;
	}

	public int getToBeDeliveredQuantity() {
		return toBeDeliveredQuantity;
	}

	public void setToBeDeliveredQuantity(int toBeDeliveredQuantity) {
		this.toBeDeliveredQuantity = toBeDeliveredQuantity;
	}

	public int getToDoQuantity() {
		return toDoQuantity;
	}

	public void setToDoQuantity(int toDoQuantity) {
		this.toDoQuantity = toDoQuantity;
	}

	public DTOCode getChain() {
		return chain;
	}

	public void setChain(DTOCode chain) {
		this.chain = chain;
	}

	public DTOCodeDescription getProduct() {
		return product;
	}

	public void setProduct(DTOCodeDescription product) {
		this.product = product;
	}

	public DTONumber getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DTONumber deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public DTOCode getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(DTOCode sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public DTOCode getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(DTOCode finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
