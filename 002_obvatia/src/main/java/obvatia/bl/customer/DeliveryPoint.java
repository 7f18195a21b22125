/*
 * Holds one delivery point of a customer: its address, code, texts, break times, GPS coordinates
 * and the list of its opening hours, plus a dbFlag that marks the pending database action. Route
 * stops refer to a delivery point by ID, and the route stop search in DeliverySchemeProcedures
 * treats a point with ID 0 or less as no delivery point at all.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Time;
import java.util.ArrayList;

/**
 * A delivery point (address) of a customer where the driver stops, with its opening hours.
 */
public class DeliveryPoint extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The break start and end are separate java.sql.Time values with no check between them, so
	 * keeping the start before the end is up to whoever sets them.
	 */
	private Time breakEndTime;
	private Time breakStartTime;
	private String code;
	private Customer customer;
	private Address deliveryAddress;
	private String description;
	/**
	 * Starts as an empty list, so opening hours can be added to a new point without a null check.
	 */
	private ArrayList<DeliveryPointOpeningHour> openingHours = new ArrayList<>();
	private String signatureBarcode;
	private String sortAddress;
	/**
	 * False until set, so a new point counts as inactive.
	 */
	private boolean active;
	/**
	 * The coordinates are stored as text and are neither parsed nor range-checked here.
	 */
	private String gpsLatitude;
	private String gpsLongitude;

	public DeliveryPoint() {
		super();
	}

	public DeliveryPoint(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Time getBreakEndTime() {
		return breakEndTime;
	}

	public void setBreakEndTime(Time breakEndTime) {
		this.breakEndTime = breakEndTime;
	}

	public Time getBreakStartTime() {
		return breakStartTime;
	}

	public void setBreakStartTime(Time breakStartTime) {
		this.breakStartTime = breakStartTime;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it change this delivery point.
	 */
	public ArrayList<DeliveryPointOpeningHour> getOpeningHours() {
		return openingHours;
	}

	/**
	 * Replaces the list reference itself; passing null makes getOpeningHours return null.
	 */
	public void setOpeningHours(ArrayList<DeliveryPointOpeningHour> openingHours) {
		this.openingHours = openingHours;
	}

	public String getSignatureBarcode() {
		return signatureBarcode;
	}

	public void setSignatureBarcode(String signatureBarcode) {
		this.signatureBarcode = signatureBarcode;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getGpsLatitude() {
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsLongitude() {
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}
}
