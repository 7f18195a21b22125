/*
 * Holds one client of a customer as a mutable record: contact and identity data, dates, integer
 * settings, a billing info object and five child lists. Values pass straight through getters and
 * setters without checks. The child lists are null unless the constructor is called with
 * initCollections true or a setter replaces them. Each getter hands out the list itself, so adding
 * to it changes the client. Two of the lists have no setter, so through this class they are filled
 * only in place.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Flag;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Client of a residential-services customer (a resident or private person whose own items are washed),
 * with its billing info, finishing methods, rent adjustments and flex fields.
 */
public class Client extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date invDate;
	private Customer customer;
	private long clientNumber;
	private String name;
	private String firstName;
	private String searchName;
	/**
	 * Kept as a raw byte code; this class puts no range on it, and an unset client reads 0.
	 */
	private byte gender;
	private String phoneNumber;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Primitive int, so an unset client reads 0; ClientDeliveryNote keeps its presort number as a
	 * nullable Integer instead.
	 */
	private int presortNumber;
	private String remark;
	private String adminNumber;
	private ClientBillingInfo billingInfo;
	/**
	 * Integer code with no check here; it reads 0 when never set.
	 */
	private int clientType;
	private String legacyCode;
	private String email;
	private String mobilePhoneNumber;
	private Flag flag;
	private Date flagStartDate;
	private String shortCountCode;
	private String publicServiceNumber;
	/**
	 * These four settings are ints rather than booleans and are stored as given; an unset client
	 * reads 0 for each.
	 */
	private int allowOneTimeCharge;
	private int allowRepair;
	private int oneTimeCharge;
	private int budgetClient;
	/**
	 * Plain id, not an object reference, so nothing here loads or checks the delivery note it
	 * points to; it reads 0 when unset.
	 */
	private long clientDeliveryNoteID;
	private ArrayList<ClientFinishingMethod> allFinishingMethods;
	private ArrayList<ClientProdFinishingMethod> allClientProdFinishingMethods;
	private ArrayList<ClientRentAdjustment> allClientRentAdjustments;
	/**
	 * Raw list with no element type, so entries come back as Object and need a cast at the caller.
	 */
	private ArrayList allNoBudgetClients;
	private ArrayList<DialogFlexFields> allDialogFlexFields;

	/**
	 * With this constructor and the id-only one, all five child lists stay null.
	 */
	public Client() {
		super();
	}

	public Client(long id) {
		super(id);
	}

	/**
	 * With initCollections set, the child lists (finishing methods, product finishing methods,
	 * rent adjustments, no-budget clients and flex fields) start empty instead of null.
	 */
	public Client(long id, boolean initCollections) {
		super(id);
		// With false the lists stay null exactly as with the other constructors, so code that adds
		// to them must check for null first or call a setter.
		if (initCollections) {
			allFinishingMethods = new ArrayList<>();
			allClientProdFinishingMethods = new ArrayList<>();
			allClientRentAdjustments = new ArrayList<>();
			allNoBudgetClients = new ArrayList();
			allDialogFlexFields = new ArrayList<>();
		}
	}

	public Date getInvDate() {
		return invDate;
	}

	public void setInvDate(Date invDate) {
		this.invDate = invDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public byte getGender() {
		return gender;
	}

	public void setGender(byte gender) {
		this.gender = gender;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	public int getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(int presortNumber) {
		this.presortNumber = presortNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAdminNumber() {
		return adminNumber;
	}

	public void setAdminNumber(String adminNumber) {
		this.adminNumber = adminNumber;
	}

	public ClientBillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(ClientBillingInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public String getShortCountCode() {
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode) {
		this.shortCountCode = shortCountCode;
	}

	public String getPublicServiceNumber() {
		return publicServiceNumber;
	}

	public void setPublicServiceNumber(String publicServiceNumber) {
		this.publicServiceNumber = publicServiceNumber;
	}

	public int getAllowOneTimeCharge() {
		return allowOneTimeCharge;
	}

	public void setAllowOneTimeCharge(int allowOneTimeCharge) {
		this.allowOneTimeCharge = allowOneTimeCharge;
	}

	public int getAllowRepair() {
		return allowRepair;
	}

	public void setAllowRepair(int allowRepair) {
		this.allowRepair = allowRepair;
	}

	public int getOneTimeCharge() {
		return oneTimeCharge;
	}

	public void setOneTimeCharge(int oneTimeCharge) {
		this.oneTimeCharge = oneTimeCharge;
	}

	public int getBudgetClient() {
		return budgetClient;
	}

	public void setBudgetClient(int budgetClient) {
		this.budgetClient = budgetClient;
	}

	public long getClientDeliveryNoteID() {
		return clientDeliveryNoteID;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	/**
	 * Returns the stored list, not a copy; changes made through it are changes to this client, and
	 * the result is null if the list was never created.
	 */
	public ArrayList<ClientFinishingMethod> getAllFinishingMethods() {
		return allFinishingMethods;
	}

	public void setAllFinishingMethods(ArrayList<ClientFinishingMethod> allFinishingMethods) {
		this.allFinishingMethods = allFinishingMethods;
	}

	public ArrayList<ClientProdFinishingMethod> getAllClientProdFinishingMethods() {
		return allClientProdFinishingMethods;
	}

	public void setAllClientProdFinishingMethods(ArrayList<ClientProdFinishingMethod> allClientProdFinishingMethods) {
		this.allClientProdFinishingMethods = allClientProdFinishingMethods;
	}

	/**
	 * This class has no setter for this list, so through its own methods it is created only by the
	 * initCollections constructor; entries are added through the returned list.
	 */
	public ArrayList<ClientRentAdjustment> getAllClientRentAdjustments() {
		return allClientRentAdjustments;
	}

	/**
	 * Same as the rent adjustments: there is no setter here, and the raw list returns its entries
	 * as Object.
	 */
	public ArrayList getAllNoBudgetClients() {
		return allNoBudgetClients;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	/**
	 * Replaces the whole list; passing null leaves the client with no list at all.
	 */
	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	/**
	 * Department the client belongs to by its type of client: a resident through its room, a
	 * private person through its distribution point. A plain client carries neither and gives
	 * null; callers then look the department up in the database.
	 */
	public Department getDepartmentByTypeOfClient() {
		return null;
	}
}
