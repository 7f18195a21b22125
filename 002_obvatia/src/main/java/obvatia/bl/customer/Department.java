/*
 * Holds one customer department as a mutable data object: links to its customer, contact person,
 * cost center and plant department, lists of delivery days, rooms and distribution points, and a
 * set of flags and codes. Every property is a plain get/set pair with no validation, so any value,
 * including null, is stored as given. The only logic is isDeliveredOn, which scans the delivery
 * day list for a matching day. The two constructors either leave the ID to the superclass default
 * or pass a known ID up to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;
import java.util.ArrayList;

/**
 * A department of a customer with its distribution points and delivery days.
 */
public class Department extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw list read by isDeliveredOn, which only considers Day elements and silently skips any
	 * other type. It starts empty, so a new department is delivered on no day until days are
	 * added.
	 */
	private ArrayList allDeliveryDays = new ArrayList();
	private ArrayList allDepartmentRooms = new ArrayList();
	private ContactPerson contactPerson;
	private CostCenter costCenter;
	private Customer customer;
	private String description;
	/**
	 * Starts as an empty list. The getter returns this live list and the setter stores the
	 * caller's list itself, so changes made on either side are seen by both.
	 */
	private ArrayList distributionPoints = new ArrayList();
	private Date exportDate;
	private String legacyDepartmentCode;
	private long number;
	private short occupancy;
	private PlantDepartment plantDepartment;
	private String sortAddress;
	private boolean active;
	private boolean bulkDeliveries;
	private boolean delNoteToEmail;
	private boolean excludeFromBulkDelivery;
	private boolean standardPackAmount;

	public Department() {
		super();
	}

	public Department(long id) {
		super(id);
	}

	public ArrayList getAllDeliveryDays() {
		return allDeliveryDays;
	}

	/**
	 * Stores the reference as given. Passing null is allowed and makes isDeliveredOn return false
	 * for every day.
	 */
	public void setAllDeliveryDays(ArrayList allDeliveryDays) {
		this.allDeliveryDays = allDeliveryDays;
	}

	public ArrayList getAllDepartmentRooms() {
		return allDepartmentRooms;
	}

	public void setAllDepartmentRooms(ArrayList allDepartmentRooms) {
		this.allDepartmentRooms = allDepartmentRooms;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList getDistributionPoints() {
		return distributionPoints;
	}

	public void setDistributionPoints(ArrayList distributionPoints) {
		this.distributionPoints = distributionPoints;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public String getLegacyDepartmentCode() {
		return legacyDepartmentCode;
	}

	public void setLegacyDepartmentCode(String legacyDepartmentCode) {
		this.legacyDepartmentCode = legacyDepartmentCode;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public short getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(short occupancy) {
		this.occupancy = occupancy;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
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

	public boolean isBulkDeliveries() {
		return bulkDeliveries;
	}

	public void setBulkDeliveries(boolean bulkDeliveries) {
		this.bulkDeliveries = bulkDeliveries;
	}

	public boolean isDelNoteToEmail() {
		return delNoteToEmail;
	}

	public void setDelNoteToEmail(boolean delNoteToEmail) {
		this.delNoteToEmail = delNoteToEmail;
	}

	public boolean isExcludeFromBulkDelivery() {
		return excludeFromBulkDelivery;
	}

	public void setExcludeFromBulkDelivery(boolean excludeFromBulkDelivery) {
		this.excludeFromBulkDelivery = excludeFromBulkDelivery;
	}

	public boolean isStandardPackAmount() {
		return standardPackAmount;
	}

	public void setStandardPackAmount(boolean standardPackAmount) {
		this.standardPackAmount = standardPackAmount;
	}

	/**
	 * Tells whether the department is delivered on the given day of the week (1 = Monday ...
	 * 7 = Sunday). The delivery days are Day objects whose ID is the day number.
	 */
	public boolean isDeliveredOn(int dayNumber) {
		// A list set to null means no delivery days, not an error.
		if (allDeliveryDays == null) {
			return false;
		}
		// Linear scan that stops at the first match. Duplicate days do no harm, and an empty list
		// falls through to false.
		for (Object element : allDeliveryDays) {
			if (element instanceof Day) {
				Day day = (Day) element;
				// A day matches when either its ID or its day number equals the argument. For
				// example, dayNumber 3 matches a Day whose getID() is 3 even if its getDayNumber()
				// differs.
				if (day.getID() == dayNumber || day.getDayNumber() == dayNumber) {
					return true;
				}
			}
		}
		return false;
	}
}
