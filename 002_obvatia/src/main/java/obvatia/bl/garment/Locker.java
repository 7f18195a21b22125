/*
 * Holds one locker record: its place under a DeliveryPoint and bank, a status code, the owning
 * customer, a remark and the wearer employment connected to it, all as plain fields with getters
 * and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

/**
 * Locker of the garment module, with the values its persistence delegate loads and stores.
 */
public class Locker extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DeliveryPoint deliveryPoint;
	private String bank;
	/** 1 available, 2 in use, 3 inactive; a new locker is available until a wearer takes it. */
	private short lockerStatus = 1;
	/**
	 * Setting or clearing this reference doesn't touch lockerStatus; callers keep the two in step
	 * themselves.
	 */
	private WearerEmployment connectedWearerEmp;
	private String locker;
	private Customer customer;
	private String remark;

	/**
	 * Starts with lockerStatus at 1 from its initializer; every other field is null.
	 */
	public Locker() {
		super();
	}

	public Locker(long id) {
		super(id);
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public short getLockerStatus() {
		return lockerStatus;
	}

	/**
	 * Stores any short as given; nothing here limits it to the three codes listed on the field.
	 */
	public void setLockerStatus(short lockerStatus) {
		this.lockerStatus = lockerStatus;
	}

	public WearerEmployment getConnectedWearerEmp() {
		return connectedWearerEmp;
	}

	public void setConnectedWearerEmp(WearerEmployment connectedWearerEmp) {
		this.connectedWearerEmp = connectedWearerEmp;
	}

	public String getLocker() {
		return locker;
	}

	public void setLocker(String locker) {
		this.locker = locker;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
