/*
 * Carries one user group's settings: its name and texts, password rules, dashboard bytes, a long
 * series of permission switches, and three child lists for business units, dialog access and
 * general access rights. The only logic is a lookup that walks the dialog access list for the
 * entry whose dialog carries a given code. The lists are handed out and taken in by reference, so
 * a caller that edits a returned list changes this group directly.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * A group of system users with the access rights, dialog access and business units shared by its
 * members.
 */
public class UserGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The three lists start empty rather than null, so a new group can be filled with add calls
	 * straight away. A setter may still replace a list with null, and the dialog lookup guards
	 * against that.
	 */
	private ArrayList<BusinessUnitPerUserGroup> allBusinessUnits = new ArrayList<>();
	/**
	 * getUserGroupDialogAccessForDialogCode searches this list in order, so when two entries share
	 * a dialog code the first one wins.
	 */
	private ArrayList<UserGroupDialogAccess> allUserGroupDialogAccess = new ArrayList<>();
	/**
	 * The dashboard settings are stored as signed bytes, so they hold only values from -128 to
	 * 127.
	 */
	private byte dashboard;
	private byte dashboardClient;
	private byte dashboardDepartment;
	private byte dashboardWearer;
	private String description;
	private ArrayList<UserGroupAccessRightsList> generalAccessRightsList = new ArrayList<>();
	private String groupName;
	/**
	 * Also a byte, so a value past 127 cannot be stored, and a cast from a larger int wraps
	 * around: (byte) 130 gives -126.
	 */
	private byte minPasswordLength;
	private byte passwordComplexity;
	private String remark;
	/**
	 * This switch and every switch below it start false for a new group, active included, until a
	 * setter changes them.
	 */
	private boolean active;
	private boolean allowChngCustPaymentTerm;
	private boolean allowContractCoefficient;
	private boolean allowInvoicePeriodCloseDate;
	private boolean authRightsContract;
	private boolean authRightsPricelist;
	private boolean contactManagerActive;
	private boolean disableExportTable;
	private boolean disablePrintTable;
	private boolean enableLeaseBuyBack;
	private boolean fullAccessSterilizationRuns;
	private boolean invoicedTillDate;
	private boolean multipleLoginAllowed;
	private boolean passwordChangeAllowed;
	private boolean passwordRequired;
	private boolean settlementAdjustments;
	private boolean singleTask;
	private boolean menuDefined;

	public UserGroup() {
		super();
	}

	public UserGroup(long id) {
		super(id);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<BusinessUnitPerUserGroup> getAllBusinessUnits() {
		return allBusinessUnits;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show up in this group.
	 */
	public void setAllBusinessUnits(ArrayList<BusinessUnitPerUserGroup> allBusinessUnits) {
		this.allBusinessUnits = allBusinessUnits;
	}

	public ArrayList<UserGroupDialogAccess> getAllUserGroupDialogAccess() {
		return allUserGroupDialogAccess;
	}

	public void setAllUserGroupDialogAccess(ArrayList<UserGroupDialogAccess> allUserGroupDialogAccess) {
		this.allUserGroupDialogAccess = allUserGroupDialogAccess;
	}

	public byte getDashboard() {
		return dashboard;
	}

	public void setDashboard(byte dashboard) {
		this.dashboard = dashboard;
	}

	public byte getDashboardClient() {
		return dashboardClient;
	}

	public void setDashboardClient(byte dashboardClient) {
		this.dashboardClient = dashboardClient;
	}

	public byte getDashboardDepartment() {
		return dashboardDepartment;
	}

	public void setDashboardDepartment(byte dashboardDepartment) {
		this.dashboardDepartment = dashboardDepartment;
	}

	public byte getDashboardWearer() {
		return dashboardWearer;
	}

	public void setDashboardWearer(byte dashboardWearer) {
		this.dashboardWearer = dashboardWearer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<UserGroupAccessRightsList> getGeneralAccessRightsList() {
		return generalAccessRightsList;
	}

	public void setGeneralAccessRightsList(ArrayList<UserGroupAccessRightsList> generalAccessRightsList) {
		this.generalAccessRightsList = generalAccessRightsList;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public byte getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(byte minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public byte getPasswordComplexity() {
		return passwordComplexity;
	}

	public void setPasswordComplexity(byte passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAllowChngCustPaymentTerm() {
		return allowChngCustPaymentTerm;
	}

	public void setAllowChngCustPaymentTerm(boolean allowChngCustPaymentTerm) {
		this.allowChngCustPaymentTerm = allowChngCustPaymentTerm;
	}

	public boolean isAllowContractCoefficient() {
		return allowContractCoefficient;
	}

	public void setAllowContractCoefficient(boolean allowContractCoefficient) {
		this.allowContractCoefficient = allowContractCoefficient;
	}

	public boolean isAllowInvoicePeriodCloseDate() {
		return allowInvoicePeriodCloseDate;
	}

	public void setAllowInvoicePeriodCloseDate(boolean allowInvoicePeriodCloseDate) {
		this.allowInvoicePeriodCloseDate = allowInvoicePeriodCloseDate;
	}

	public boolean isAuthRightsContract() {
		return authRightsContract;
	}

	public void setAuthRightsContract(boolean authRightsContract) {
		this.authRightsContract = authRightsContract;
	}

	public boolean isAuthRightsPricelist() {
		return authRightsPricelist;
	}

	public void setAuthRightsPricelist(boolean authRightsPricelist) {
		this.authRightsPricelist = authRightsPricelist;
	}

	public boolean isContactManagerActive() {
		return contactManagerActive;
	}

	public void setContactManagerActive(boolean contactManagerActive) {
		this.contactManagerActive = contactManagerActive;
	}

	public boolean isDisableExportTable() {
		return disableExportTable;
	}

	public void setDisableExportTable(boolean disableExportTable) {
		this.disableExportTable = disableExportTable;
	}

	public boolean isDisablePrintTable() {
		return disablePrintTable;
	}

	public void setDisablePrintTable(boolean disablePrintTable) {
		this.disablePrintTable = disablePrintTable;
	}

	public boolean isEnableLeaseBuyBack() {
		return enableLeaseBuyBack;
	}

	public void setEnableLeaseBuyBack(boolean enableLeaseBuyBack) {
		this.enableLeaseBuyBack = enableLeaseBuyBack;
	}

	public boolean isFullAccessSterilizationRuns() {
		return fullAccessSterilizationRuns;
	}

	public void setFullAccessSterilizationRuns(boolean fullAccessSterilizationRuns) {
		this.fullAccessSterilizationRuns = fullAccessSterilizationRuns;
	}

	public boolean isInvoicedTillDate() {
		return invoicedTillDate;
	}

	public void setInvoicedTillDate(boolean invoicedTillDate) {
		this.invoicedTillDate = invoicedTillDate;
	}

	public boolean isMultipleLoginAllowed() {
		return multipleLoginAllowed;
	}

	public void setMultipleLoginAllowed(boolean multipleLoginAllowed) {
		this.multipleLoginAllowed = multipleLoginAllowed;
	}

	public boolean isPasswordChangeAllowed() {
		return passwordChangeAllowed;
	}

	public void setPasswordChangeAllowed(boolean passwordChangeAllowed) {
		this.passwordChangeAllowed = passwordChangeAllowed;
	}

	public boolean isPasswordRequired() {
		return passwordRequired;
	}

	public void setPasswordRequired(boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}

	public boolean isSettlementAdjustments() {
		return settlementAdjustments;
	}

	public void setSettlementAdjustments(boolean settlementAdjustments) {
		this.settlementAdjustments = settlementAdjustments;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	public boolean isMenuDefined() {
		return menuDefined;
	}

	public void setMenuDefined(boolean menuDefined) {
		this.menuDefined = menuDefined;
	}


	/**
	 * The dialog access of this group for the dialog with the given code, or null.
	 */
	public UserGroupDialogAccess getUserGroupDialogAccessForDialogCode(String dialogCode) {
		// A null code, or a list that was set to null, yields null instead of an exception.
		if (dialogCode == null || allUserGroupDialogAccess == null) {
			return null;
		}
		// A linear scan whose cost grows with the number of dialog entries; it returns the first
		// match.
		for (UserGroupDialogAccess access : allUserGroupDialogAccess) {
			// Entries that are null or have no dialog are skipped. The comparison is a
			// case-sensitive String.equals called on dialogCode, so a dialog with a null code
			// simply does not match.
			if (access != null && access.getDialog() != null && dialogCode.equals(access.getDialog().getCode())) {
				return access;
			}
		}
		// Reached when no entry matched, which includes an empty list.
		return null;
	}

}
