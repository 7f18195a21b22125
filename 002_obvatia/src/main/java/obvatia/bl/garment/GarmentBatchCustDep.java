package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Garment batch cust dep of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentBatchCustDep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Customer and department are plain ids, not objects, so no customer or department is held
	 * here; both are zero until set.
	 */
	private long customerID;
	private long departmentID;
	/**
	 * Null until set.
	 */
	private Date deliveryDate;

	public GarmentBatchCustDep() {
		super();
	}

	public GarmentBatchCustDep(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

}
