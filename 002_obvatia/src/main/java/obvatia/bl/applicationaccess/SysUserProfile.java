/*
 * Holds the stored fields of one system user, including identity, language, employee, user group
 * and a set of boolean rights, each with a getter and setter. fillDefaultValues gives a user that
 * is not read from the database a usable baseline. It blanks the texts, makes the user active and
 * clears four flags. It also puts ID-0 objects in the user group and language so they are not
 * null.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;

/**
 * A system user: login name, full name, language, user group and the rights given to the user.
 */
public class SysUserProfile extends PersistentObject {

	/**
	 * Fixed serialization version of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Object references stay null until set; only fillDefaultValues fills the user group and
	 * language.
	 */
	private Employee employee;
	private String fullName;
	private Language language;
	private String name;
	/**
	 * A separate long value, kept apart from the ID handled by PersistentObject.
	 */
	private long objectID;
	private String remark;
	private boolean singleTaskSysUser;
	private UserGroup userGroup;
	private boolean active;
	private boolean contactManagerFullRights;
	private boolean serverSession;
	private boolean sysadmin;
	private boolean changePasswordNexLogin;
	private boolean creditCardAuthorised;
	private boolean mayChangeDeliverySN;
	private boolean mayChangeDeliveryWO;
	private boolean mayChangePriorityForWO;
	private boolean mayChangeStockroomForMO;
	private boolean mayChangeStockroomForWO;
	private boolean mayUndoStockReception;
	/**
	 * Stored as a short, so only values from -32768 to 32767 can be held.
	 */
	private short passwordExpires;
	private boolean showContactAtLogin;
	/**
	 * Plain int, 0 until set; nothing here checks its range.
	 */
	private int weightOverride;
	/** Wrong passwords given since the last successful login (as stored on the user record). */
	private int incorrectLogins;

	public SysUserProfile() {
		super();
	}

	public SysUserProfile(long id) {
		super(id);
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getObjectID() {
		return objectID;
	}

	public void setObjectID(long objectID) {
		this.objectID = objectID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Uses the get prefix instead of is, unlike the other boolean accessors.
	 */
	public boolean getSingleTaskSysUser() {
		return singleTaskSysUser;
	}

	public void setSingleTaskSysUser(boolean singleTaskSysUser) {
		this.singleTaskSysUser = singleTaskSysUser;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isContactManagerFullRights() {
		return contactManagerFullRights;
	}

	public void setContactManagerFullRights(boolean contactManagerFullRights) {
		this.contactManagerFullRights = contactManagerFullRights;
	}

	public boolean isServerSession() {
		return serverSession;
	}

	public void setServerSession(boolean serverSession) {
		this.serverSession = serverSession;
	}

	public boolean isSysadmin() {
		return sysadmin;
	}

	public void setSysadmin(boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public boolean isChangePasswordNexLogin() {
		return changePasswordNexLogin;
	}

	public void setChangePasswordNexLogin(boolean changePasswordNexLogin) {
		this.changePasswordNexLogin = changePasswordNexLogin;
	}

	public boolean isCreditCardAuthorised() {
		return creditCardAuthorised;
	}

	public void setCreditCardAuthorised(boolean creditCardAuthorised) {
		this.creditCardAuthorised = creditCardAuthorised;
	}

	public boolean isMayChangeDeliverySN() {
		return mayChangeDeliverySN;
	}

	public void setMayChangeDeliverySN(boolean mayChangeDeliverySN) {
		this.mayChangeDeliverySN = mayChangeDeliverySN;
	}

	public boolean isMayChangeDeliveryWO() {
		return mayChangeDeliveryWO;
	}

	public void setMayChangeDeliveryWO(boolean mayChangeDeliveryWO) {
		this.mayChangeDeliveryWO = mayChangeDeliveryWO;
	}

	public boolean isMayChangePriorityForWO() {
		return mayChangePriorityForWO;
	}

	public void setMayChangePriorityForWO(boolean mayChangePriorityForWO) {
		this.mayChangePriorityForWO = mayChangePriorityForWO;
	}

	public boolean isMayChangeStockroomForMO() {
		return mayChangeStockroomForMO;
	}

	public void setMayChangeStockroomForMO(boolean mayChangeStockroomForMO) {
		this.mayChangeStockroomForMO = mayChangeStockroomForMO;
	}

	public boolean isMayChangeStockroomForWO() {
		return mayChangeStockroomForWO;
	}

	public void setMayChangeStockroomForWO(boolean mayChangeStockroomForWO) {
		this.mayChangeStockroomForWO = mayChangeStockroomForWO;
	}

	public boolean isMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public short getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(short passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public boolean isShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public int getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(int weightOverride) {
		this.weightOverride = weightOverride;
	}

	/**
	 * Returns the stored count unchanged; this class never increments or resets it.
	 */
	public int getIncorrectLogins() {
		return incorrectLogins;
	}

	public void setIncorrectLogins(int incorrectLogins) {
		this.incorrectLogins = incorrectLogins;
	}


	/**
	 * Sets defaults for a user that is not read from the database (for example the server's own
	 * session user): empty texts, active, no rights beyond the defaults and an empty user group.
	 */
	public void fillDefaultValues() {
		// Empty strings rather than null, so text fields can be used without null checks after
		// this call.
		name = "";
		fullName = "";
		remark = "";
		// Only active, sysadmin, serverSession, singleTaskSysUser and changePasswordNexLogin are
		// set here. The may... rights, employee, objectID, passwordExpires, weightOverride and
		// incorrectLogins keep whatever values they had.
		active = true;
		sysadmin = false;
		serverSession = false;
		singleTaskSysUser = false;
		changePasswordNexLogin = false;
		// Placeholder objects with ID 0, so getUserGroup and getLanguage return an object, never
		// null, after this call.
		userGroup = new UserGroup(0L);
		language = new Language(0L);
	}

}
