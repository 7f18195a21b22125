package obvatia.bl.plant;

import obvatia.bl.MyUniformAssistantImage;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Plant (laundry site) with its address, language and invoicing settings; the owner of business units, departments and employees.
 */
public class Plant extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private Address address;
	private Country country;
	private Language language;
	private String phoneNo;
	private String faxNo;
	private String eMail;
	private String webSite;
	private boolean active;
	private Date invoiceRemarkStartDate;
	private Date invoiceRemarkEndDate;
	private TurnoverGroup creditSqueezeTurnoverGroup;
	private TurnoverGroup roundAmntTurnoverGroup;
	private ArrayList<PlantDepartment> allPlantDepartments;
	/** image data of the plant logo, set when the plant is created or updated */
	private byte[] image;
	/** image for My Uniform Assistant; ID -1 until the image is stored */
	private MyUniformAssistantImage myUniformAssistantImage = new MyUniformAssistantImage(-1);
	/** percentage of the finance charge on overdue statements */
	private double financeChargePercentage;
	/** time zone ID of the plant, the default of its workstations */
	private String timezone;
	/** format of the keyword file written beside exported PDF documents (1 or 2) */
	private int keywordFileFormat;

	/**
	 * Unlike fillDefaultValues, the constructors leave the texts, the address and the department
	 * list null. Only myUniformAssistantImage is created at construction.
	 */
	public Plant() {
		super();
	}

	public Plant(long id) {
		super(id);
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

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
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

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public String getWebSite() {
		return webSite;
	}

	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getInvoiceRemarkStartDate() {
		return invoiceRemarkStartDate;
	}

	public void setInvoiceRemarkStartDate(Date invoiceRemarkStartDate) {
		this.invoiceRemarkStartDate = invoiceRemarkStartDate;
	}

	public Date getInvoiceRemarkEndDate() {
		return invoiceRemarkEndDate;
	}

	/**
	 * Start and end remark dates are not checked against each other, so an end before the start is
	 * accepted.
	 */
	public void setInvoiceRemarkEndDate(Date invoiceRemarkEndDate) {
		this.invoiceRemarkEndDate = invoiceRemarkEndDate;
	}

	public TurnoverGroup getCreditSqueezeTurnoverGroup() {
		return creditSqueezeTurnoverGroup;
	}

	public void setCreditSqueezeTurnoverGroup(TurnoverGroup creditSqueezeTurnoverGroup) {
		this.creditSqueezeTurnoverGroup = creditSqueezeTurnoverGroup;
	}

	public TurnoverGroup getRoundAmntTurnoverGroup() {
		return roundAmntTurnoverGroup;
	}

	public void setRoundAmntTurnoverGroup(TurnoverGroup roundAmntTurnoverGroup) {
		this.roundAmntTurnoverGroup = roundAmntTurnoverGroup;
	}

	public ArrayList<PlantDepartment> getAllPlantDepartments() {
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(ArrayList<PlantDepartment> allPlantDepartments) {
		this.allPlantDepartments = allPlantDepartments;
	}

	public byte[] getImage() {
		return image;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show here.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	public MyUniformAssistantImage getMyUniformAssistantImage() {
		return myUniformAssistantImage;
	}

	/**
	 * Accepts null, which replaces the image object created at construction.
	 */
	public void setMyUniformAssistantImage(MyUniformAssistantImage myUniformAssistantImage) {
		this.myUniformAssistantImage = myUniformAssistantImage;
	}

	public double getFinanceChargePercentage() {
		return financeChargePercentage;
	}

	public void setFinanceChargePercentage(double financeChargePercentage) {
		this.financeChargePercentage = financeChargePercentage;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getKeywordFileFormat() {
		return keywordFileFormat;
	}

	/**
	 * Stored as given; no check here limits it to the values named at the field, and it is 0 until
	 * set.
	 */
	public void setKeywordFileFormat(int keywordFileFormat) {
		this.keywordFileFormat = keywordFileFormat;
	}

	/**
	 * Sets empty defaults so that a plant that is not found in the database can still be used:
	 * empty texts, an empty address, active and without departments.
	 */
	public void fillDefaultValues() {
		// Only the fields below are reset. Country, language, remark dates, turnover groups,
		// images, finance charge, time zone and keyword format keep whatever they held before.
		code = "";
		name = "";
		phoneNo = "";
		faxNo = "";
		eMail = "";
		webSite = "";
		active = true;
		// The address gets ID 0 and then fills its own defaults.
		address = new Address(0L);
		address.fillDefaultValues();
		// An empty list rather than null, so loops over the departments of a default plant run
		// zero times.
		allPlantDepartments = new ArrayList<PlantDepartment>();
	}
}
