/*
 * Holds a wearer's personal, web-login and status values together with the list of that wearer's
 * employments. A persistence delegate loads these and stores them back. Several boolean fields,
 * such as changeDateInactive, changeWearerGD and removeResValueFromUI, travel beside the data.
 * Together with activateAction they carry the caller's intent into the save, but nothing in this
 * class acts on them. Every accessor reads or writes its field directly, so the object holds
 * exactly what callers last set.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Wearer of the garment module, with the values its persistence delegate loads and stores.
 */
public class Wearer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * What saving the wearer does with its activity: nothing, reactivate an inactive wearer or
	 * deactivate an active one.
	 */
	public enum ActivateAction {
		NONE,
		REACTIVATE,
		DEACTIVATE
	}

	/**
	 * Starts as an empty list. The getter returns this live list, so adding an employment to it
	 * adds it to the wearer without calling the setter.
	 */
	private ArrayList<WearerEmployment> wearerEmployments = new ArrayList<>();
	/**
	 * A plain flag next to dateInactive. Setting dateInactive does not set this flag, and the flag
	 * does not change the date; a caller sets both.
	 */
	private boolean changeDateInactive;
	private Date dateInactive;
	private Customer customer;
	private Flag flag;
	private Date flagStartDate;
	private boolean removeResValueFromUI;
	/**
	 * Starts as null, not NONE, so code reading getActivateAction must handle null for a wearer
	 * whose action was never set.
	 */
	private ActivateAction activateAction;
	/**
	 * changeWearerGD and changedWearerGD are two separate booleans. Neither setter touches the
	 * other field.
	 */
	private boolean changeWearerGD;
	/**
	 * A long here, while VGarmentSalesHistory carries the wearer number as an int.
	 */
	private long wearerNumber;
	private String fullName;
	private Date dateActive;
	private boolean dummyForPool;
	private char sex;
	private String firstName;
	private String customerEmployeeNumber;
	private String emblemName;
	private String searchName;
	private String remark;
	private Date garmentsBudgetChangeDate;
	/**
	 * Kept beside dummyForPool. No code here copies one into the other, so it keeps whatever the
	 * caller last set.
	 */
	private boolean prevDummyForPool;
	private short allowInactiveModifications;
	/**
	 * Declared as a long here, while WearerFunction declares its field of the same name as an int.
	 */
	private long allowOrderingViaWeb;
	private int emblemNameOption;
	private boolean webWearer;
	private String emailAddress;
	/**
	 * password and convertedPassword are set independently. Nothing in this class derives one from
	 * the other.
	 */
	private String password;
	private String convertedPassword;
	private long languageID;
	private long emailStatus;
	private MUAWearerProfile muaWearerProfile;
	private boolean changedWearerGD;
	/**
	 * attachUniqueItemFlags, attachFlagStartDate and attachFlagRemark are separate fields, and
	 * none of their setters changes the others. WearerEmployment carries its own
	 * attachUniqueItemFlags, which is not linked to this one.
	 */
	private boolean attachUniqueItemFlags;
	private Date attachFlagStartDate;
	private String attachFlagRemark;

	public Wearer() {
		super();
	}

	public Wearer(long id) {
		super(id);
	}

	public ArrayList<WearerEmployment> getWearerEmployments() {
		return wearerEmployments;
	}

	/**
	 * Stores the given reference as is. After setWearerEmployments(null), the getter returns null
	 * instead of an empty list.
	 */
	public void setWearerEmployments(ArrayList<WearerEmployment> wearerEmployments) {
		this.wearerEmployments = wearerEmployments;
	}

	public boolean isChangeDateInactive() {
		return changeDateInactive;
	}

	public void setChangeDateInactive(boolean changeDateInactive) {
		this.changeDateInactive = changeDateInactive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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

	public boolean isRemoveResValueFromUI() {
		return removeResValueFromUI;
	}

	public void setRemoveResValueFromUI(boolean removeResValueFromUI) {
		this.removeResValueFromUI = removeResValueFromUI;
	}

	public ActivateAction getActivateAction() {
		return activateAction;
	}

	public void setActivateAction(ActivateAction activateAction) {
		this.activateAction = activateAction;
	}

	public boolean isChangeWearerGD() {
		return changeWearerGD;
	}

	public void setChangeWearerGD(boolean changeWearerGD) {
		this.changeWearerGD = changeWearerGD;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	public char getSex() {
		return sex;
	}

	public void setSex(char sex) {
		this.sex = sex;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getCustomerEmployeeNumber() {
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public String getEmblemName() {
		return emblemName;
	}

	public void setEmblemName(String emblemName) {
		this.emblemName = emblemName;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getGarmentsBudgetChangeDate() {
		return garmentsBudgetChangeDate;
	}

	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate) {
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public boolean isPrevDummyForPool() {
		return prevDummyForPool;
	}

	public void setPrevDummyForPool(boolean prevDummyForPool) {
		this.prevDummyForPool = prevDummyForPool;
	}

	public short getAllowInactiveModifications() {
		return allowInactiveModifications;
	}

	public void setAllowInactiveModifications(short allowInactiveModifications) {
		this.allowInactiveModifications = allowInactiveModifications;
	}

	public long getAllowOrderingViaWeb() {
		return allowOrderingViaWeb;
	}

	public void setAllowOrderingViaWeb(long allowOrderingViaWeb) {
		this.allowOrderingViaWeb = allowOrderingViaWeb;
	}

	public int getEmblemNameOption() {
		return emblemNameOption;
	}

	public void setEmblemNameOption(int emblemNameOption) {
		this.emblemNameOption = emblemNameOption;
	}

	public boolean isWebWearer() {
		return webWearer;
	}

	public void setWebWearer(boolean webWearer) {
		this.webWearer = webWearer;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConvertedPassword() {
		return convertedPassword;
	}

	public void setConvertedPassword(String convertedPassword) {
		this.convertedPassword = convertedPassword;
	}

	public long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}

	public long getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(long emailStatus) {
		this.emailStatus = emailStatus;
	}

	public MUAWearerProfile getMuaWearerProfile() {
		return muaWearerProfile;
	}

	public void setMuaWearerProfile(MUAWearerProfile muaWearerProfile) {
		this.muaWearerProfile = muaWearerProfile;
	}

	public boolean isChangedWearerGD() {
		return changedWearerGD;
	}

	public void setChangedWearerGD(boolean changedWearerGD) {
		this.changedWearerGD = changedWearerGD;
	}

	public boolean isAttachUniqueItemFlags() {
		return attachUniqueItemFlags;
	}

	public void setAttachUniqueItemFlags(boolean attachUniqueItemFlags) {
		this.attachUniqueItemFlags = attachUniqueItemFlags;
	}

	public Date getAttachFlagStartDate() {
		return attachFlagStartDate;
	}

	public void setAttachFlagStartDate(Date attachFlagStartDate) {
		this.attachFlagStartDate = attachFlagStartDate;
	}

	public String getAttachFlagRemark() {
		return attachFlagRemark;
	}

	public void setAttachFlagRemark(String attachFlagRemark) {
		this.attachFlagRemark = attachFlagRemark;
	}

}
