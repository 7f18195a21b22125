/*
 * Describes a numbered work order reference of one business unit: its reference number, its
 * description, the date it becomes inactive, and its WorkOrderReferenceCustomer records. Nothing
 * here tests whether the reference is active, so callers compare dateInactive themselves.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * Work order reference number of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderReferenceNumber extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private long referenceNumber;
	private String description;
	/**
	 * A java.sql.Date, so only the day is kept. The value stays null until set.
	 */
	private Date dateInactive;
	/**
	 * Starts empty. The getter returns this same list, so callers add customers to it directly,
	 * and the setter replaces it as given, null included.
	 */
	private ArrayList<WorkOrderReferenceCustomer> allWorkOrderRefereceCustomers = new ArrayList<>();

	public WorkOrderReferenceNumber() {
		super();
	}

	public WorkOrderReferenceNumber(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public long getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(long referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ArrayList<WorkOrderReferenceCustomer> getAllWorkOrderRefereceCustomers() {
		return allWorkOrderRefereceCustomers;
	}

	public void setAllWorkOrderRefereceCustomers(ArrayList<WorkOrderReferenceCustomer> allWorkOrderRefereceCustomers) {
		this.allWorkOrderRefereceCustomers = allWorkOrderRefereceCustomers;
	}

}
