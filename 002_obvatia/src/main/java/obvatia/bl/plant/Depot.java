/*
 * Persistent child record of a plant holding a depot's code, description, address and phone and
 * fax numbers. Values are stored as passed, the address by reference, and every field can stay
 * null.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

/**
 * Depot of a plant: a location with its own address from which routes are served.
 */
public class Depot extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String code;
	private String description;
	private Address address;
	private String phoneNo;
	private String faxNo;
	private char dbFlag;

	public Depot() {
		super();
	}

	public Depot(long id) {
		super(id);
	}

	/**
	 * Builds a depot known only by id and code. For example, new Depot(7, "D1") leaves the plant,
	 * address and the other fields null.
	 */
	public Depot(long id, String code) {
		super(id);
		this.code = code;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
