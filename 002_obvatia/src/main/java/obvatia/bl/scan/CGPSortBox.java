/*
 * Persistent bean describing one sort box for a customer, route and delivery date. It carries a
 * box number, bag type text, volume in litres and a count of extra bags, with accessors only and
 * no checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;

import java.sql.Date;

/**
 * Sort box in which customer garment pool items are collected for one customer, route and delivery date.
 */
public class CGPSortBox extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The customer object and customerNumber are two independent fields; neither setter updates
	 * the other, so callers must keep them consistent.
	 */
	private Customer customer;
	private int customerNumber;
	/**
	 * java.sql.Date, so the delivery day carries no time of day.
	 */
	private Date deliveryDate;
	private Route route;
	private int boxNumber;
	private String bagTypeDesc;
	/**
	 * Defaults to 0.0. boxNumber and extraBags likewise default to 0 until set, and negative
	 * values are not rejected.
	 */
	private float volumeLiters;
	private int extraBags;

	public CGPSortBox() {
		super();
	}

	public CGPSortBox(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public String getBagTypeDesc() {
		return bagTypeDesc;
	}

	public void setBagTypeDesc(String bagTypeDesc) {
		this.bagTypeDesc = bagTypeDesc;
	}

	public float getVolumeLiters() {
		return volumeLiters;
	}

	public void setVolumeLiters(float volumeLiters) {
		this.volumeLiters = volumeLiters;
	}

	public int getExtraBags() {
		return extraBags;
	}

	public void setExtraBags(int extraBags) {
		this.extraBags = extraBags;
	}
}
