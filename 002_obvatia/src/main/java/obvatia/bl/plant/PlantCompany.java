/*
 * Holds the company data of one plant as a child row: the owning plant, code, name, address,
 * country, phone, fax, e-mail, VAT number, an active switch and a dbFlag character, each read and
 * written through a getter and setter that only assigns.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;

/**
 * Company of a plant: the legal name, address and VAT number used on documents.
 */
public class PlantCompany extends PersistentObject implements IPOChild {

	/**
	 * With an explicit serialVersionUID, Java does not derive one from the class shape, so
	 * serialized copies stay readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String code;
	private String name;
	private Address address;
	private Country country;
	private String phoneNo;
	private String faxNo;
	private String eMail;
	private String vatNumber;
	/**
	 * On a new object active starts false and dbFlag as the zero char, while the strings and
	 * references start null.
	 */
	private boolean active;
	private char dbFlag;

	public PlantCompany() {
		super();
	}

	public PlantCompany(long id) {
		super(id);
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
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

	/**
	 * By the JavaBeans naming rule this pair exposes a property named EMail, not eMail, because
	 * the two letters after get are both upper case.
	 */
	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
