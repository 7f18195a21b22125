/*
 * Persistent record of a plant employee, holding an identity and search name, active and inactive
 * dates, a function, contact numbers, a remark, device and workspot numbers, an approval pin and a
 * relief-driver switch. Each setter stores its value unchanged and each getter returns it, so
 * validation and date logic live in the callers.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.DTONumber;

import java.sql.Date;

/**
 * Employee of a plant (driver, sales person, collection responsible) with contact data and function.
 */
public class Employee extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	/**
	 * A long kept apart from the persistence id passed to the constructor, and nothing here keeps
	 * it unique.
	 */
	private long employeeNumber;
	private String name;
	/**
	 * Set independently; this class does not derive it from name.
	 */
	private String searchName;
	private Date dateActive;
	/**
	 * Both dates may be null, and nothing checks that the inactive date follows the active date.
	 */
	private Date dateInactive;
	private EmployeeFunction employeeFunction;
	private String phoneNo;
	private String mobileNo;
	private String faxNo;
	private String email;
	private String remark;
	/**
	 * pdaNumber and workspot are ints that default to 0, so 0 cannot be told apart from never set.
	 * The accessors for pdaNumber are spelled getPDANumber and setPDANumber.
	 */
	private int pdaNumber;
	private int workspot;
	/**
	 * The full device object. Setting it does not update dtoMobile, nor the reverse, so callers
	 * must keep the two in step.
	 */
	private MobileDevice mobileDevice;
	/**
	 * Kept as a String, so leading zeros in a pin are preserved.
	 */
	private String poApprovalPincode;
	/**
	 * False until set.
	 */
	private boolean reliefDriver;
	/** id of the mobile device of the employee as read for lists (routes), when one is assigned */
	private DTONumber dtoMobile;

	public Employee() {
		super();
	}

	public Employee(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getPDANumber() {
		return pdaNumber;
	}

	public void setPDANumber(int pdaNumber) {
		this.pdaNumber = pdaNumber;
	}

	public int getWorkspot() {
		return workspot;
	}

	public void setWorkspot(int workspot) {
		this.workspot = workspot;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public String getPoApprovalPincode() {
		return poApprovalPincode;
	}

	public void setPoApprovalPincode(String poApprovalPincode) {
		this.poApprovalPincode = poApprovalPincode;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}

	public DTONumber getDTOMobile() {
		return dtoMobile;
	}

	public void setDTOMobile(DTONumber dtoMobile) {
		this.dtoMobile = dtoMobile;
	}
}
