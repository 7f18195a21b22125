/*
 * Carries one customer record exchanged with an outside customer system. It holds the raw text
 * codes from that record (chain, national account, address, numbers) alongside resolved Chain and
 * NationalAccount objects, integer insert and update statuses and a record number. The setters do
 * not keep the text codes and the resolved objects in step, so whoever fills the record must set
 * both. The zip code has two setters: setZipcode always overwrites, while setZipCodeNotNull
 * ignores null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A customer record exchanged with the external customer interface (CRM): the customer data as sent
 * and the insert and update status of the record.
 */
public class CustomerInterface extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The delivery-to number is held as text, while the bill-to number below is a long, so the two
	 * cannot be swapped without conversion.
	 */
	private String absDelToCustNr;
	private String chainCode;
	private String chainDesc;
	private String nationalAccountCode;
	private String nationalAccountDesc;
	private String plantNumber;
	/**
	 * These are the resolved objects for chainCode and nationalAccountCode. Both are null until
	 * set and are never looked up from the codes here.
	 */
	private Chain chain;
	/**
	 * Insert and update statuses are bare ints with no named values in this class.
	 */
	private int insertStatus;
	private NationalAccount nationalAccount;
	private long absBillToCustNr;
	private String address;
	private String city;
	private String countrycode;
	private String customerName;
	private String phonenumber;
	/**
	 * Record number kept as its own field, separate from the ID passed to the constructor.
	 */
	private long recNum;
	private int updateStatus;
	private String zipcode;
	/**
	 * A second customer name, set separately from customerName; nothing here compares them or
	 * copies one into the other.
	 */
	private String customerNameFromCustomerTable;

	public CustomerInterface() {
		super();
	}

	public CustomerInterface(long id) {
		super(id);
	}

	/**
	 * Sets the zip code only when one is given; null keeps the current zip code.
	 */
	public void setZipCodeNotNull(String zipcode) {
		// Only null is skipped. With zipcode "A1" stored, setZipCodeNotNull(null) leaves "A1",
		// while setZipcode(null) would clear it. Any non-null value, even blank text, replaces the
		// zip code.
		if (zipcode != null) {
			this.zipcode = zipcode;
		}
	}

	public String getAbsDelToCustNr() {
		return absDelToCustNr;
	}

	public void setAbsDelToCustNr(String absDelToCustNr) {
		this.absDelToCustNr = absDelToCustNr;
	}

	public String getChainCode() {
		return chainCode;
	}

	public void setChainCode(String chainCode) {
		this.chainCode = chainCode;
	}

	public String getChainDesc() {
		return chainDesc;
	}

	public void setChainDesc(String chainDesc) {
		this.chainDesc = chainDesc;
	}

	public String getNationalAccountCode() {
		return nationalAccountCode;
	}

	public void setNationalAccountCode(String nationalAccountCode) {
		this.nationalAccountCode = nationalAccountCode;
	}

	public String getNationalAccountDesc() {
		return nationalAccountDesc;
	}

	public void setNationalAccountDesc(String nationalAccountDesc) {
		this.nationalAccountDesc = nationalAccountDesc;
	}

	public String getPlantNumber() {
		return plantNumber;
	}

	public void setPlantNumber(String plantNumber) {
		this.plantNumber = plantNumber;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public int getInsertStatus() {
		return insertStatus;
	}

	public void setInsertStatus(int insertStatus) {
		this.insertStatus = insertStatus;
	}

	public NationalAccount getNationalAccount() {
		return nationalAccount;
	}

	public void setNationalAccount(NationalAccount nationalAccount) {
		this.nationalAccount = nationalAccount;
	}

	public long getAbsBillToCustNr() {
		return absBillToCustNr;
	}

	public void setAbsBillToCustNr(long absBillToCustNr) {
		this.absBillToCustNr = absBillToCustNr;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public long getRecNum() {
		return recNum;
	}

	public void setRecNum(long recNum) {
		this.recNum = recNum;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCustomerNameFromCustomerTable() {
		return customerNameFromCustomerTable;
	}

	public void setCustomerNameFromCustomerTable(String customerNameFromCustomerTable) {
		this.customerNameFromCustomerTable = customerNameFromCustomerTable;
	}
}
