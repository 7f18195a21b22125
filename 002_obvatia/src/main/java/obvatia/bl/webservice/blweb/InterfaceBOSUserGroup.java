/*
 * Handles one user-group web service request: creating, updating, reading or removing a group and
 * linking it to business units. After injection, the plant settings and module flags for the
 * session's current plant are read into fields. processUserGroup picks an action from the header
 * and commits or rolls back. It then reports the outcome through returnCode, errorCode and
 * errorMessageDetailed, which the validate methods also set when a request value conflicts with a
 * setting or a module the plant lacks. validateFields fills a UserGroup field by field, each value
 * coming from the request, the stored group or a system setting.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessUserGroup;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.usergrouprequest.UserGroupRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a new instance, so the outcome fields below, which
 * setWarningResponse appends to, start fresh for each instance and do not mix results between
 * requests handled by separate instances.
 */
@Scope("prototype")
@Service
public class InterfaceBOSUserGroup extends InterfaceBOSGenericUserMaintenance {
	
	/**
	 * Settings and module flags are filled once by initialize. A lookup that throws leaves the
	 * flag false or the number 0.
	 */
	protected boolean bill5LeaseSystemSetting;
	protected boolean hasModuleDashboard;
	protected boolean hasModuleMasterAccountManagement;
	protected int multipleLoginAllowedSystemSetting;
	/**
	 * The isDefault flags record whether a setting is used as its default. When one is true, the
	 * matching validator returns the request value unchanged and gives no warning.
	 */
	protected boolean isDefaultChangePasswordInMenuSystemSetting;
	protected int changePasswordInMenuSystemSetting;
	protected boolean isDefaultUsePasswordComplexitySystemSetting;
	protected int usePasswordComplexitySystemSetting;
	protected boolean isDefaultMinPasswordLengthSystemSetting;
	protected int minPasswordLengthSystemSetting;
	

	/**
	 * Holds the mode of the last add or modify call; validateFields receives the same value as a
	 * parameter.
	 */
	protected boolean isUpdate = false;
	/**
	 * Becomes "WARNING" through setWarningResponse or "ERROR" when processUserGroup catches an
	 * exception; the error fields stay null unless one of those paths sets them.
	 */
	protected String returnCode = "OK";
    protected String errorCode = null;
    protected String errorMessageDetailed = null;
    
    @PostConstruct  
    private void initialize() {  
    	// Runs after injection, so the inherited session must already hold a current business
    	// unit; both reads use that unit's plant.
    	readSystemSettings(session.getCurrentBusinessUnit().getPlant());
    	readModules(session.getCurrentBusinessUnit().getPlant().getCode());
    }
    
    /**
     * Each setting is read in its own try, so one missing setting does not stop the rest from
     * loading. CHANGEPASSWORDINMENU, USEPASSWORDCOMPLEXITY and MINPASSWORDLENGTH are each read
     * twice: once for the is-default flag and once for the value.
     */
    private void readSystemSettings(Plant plant) {
    	try {
    		bill5LeaseSystemSetting = AppServer.getInstance().getBooleanSettingValue(plant, "BILL5LEASE");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL5LEASE for plant " + (plant == null ? "null" : plant.getCode()));
    		bill5LeaseSystemSetting = false;
    	}
    	
    	try {
    		multipleLoginAllowedSystemSetting = AppServer.getInstance().getIntSettingValue(plant, "MULTIPLELOGINALLOWED");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting MULTIPLELOGINALLOWED for plant " + (plant == null ? "null" : plant.getCode()));
    		multipleLoginAllowedSystemSetting = 0;
    	}

    	try {
    		isDefaultChangePasswordInMenuSystemSetting = AppServer.getInstance().isSettingUsedAsDefault(plant, "CHANGEPASSWORDINMENU");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting CHANGEPASSWORDINMENU for plant " + (plant == null ? "null" : plant.getCode()));
    		isDefaultChangePasswordInMenuSystemSetting = false;
    	}

    	try {
    		changePasswordInMenuSystemSetting = AppServer.getInstance().getIntSettingValue(plant, "CHANGEPASSWORDINMENU");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting CHANGEPASSWORDINMENU for plant " + (plant == null ? "null" : plant.getCode()));
    		changePasswordInMenuSystemSetting = 0;
    	}

    	try {
    		isDefaultUsePasswordComplexitySystemSetting = AppServer.getInstance().isSettingUsedAsDefault(plant, "USEPASSWORDCOMPLEXITY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting USEPASSWORDCOMPLEXITY for plant " + (plant == null ? "null" : plant.getCode()));
    		isDefaultUsePasswordComplexitySystemSetting = false;
    	}

    	try {
    		usePasswordComplexitySystemSetting = AppServer.getInstance().getIntSettingValue(plant, "USEPASSWORDCOMPLEXITY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting USEPASSWORDCOMPLEXITY for plant " + (plant == null ? "null" : plant.getCode()));
    		usePasswordComplexitySystemSetting = 0;
    	}

    	try {
    		isDefaultMinPasswordLengthSystemSetting = AppServer.getInstance().isSettingUsedAsDefault(plant, "MINPASSWORDLENGTH");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting MINPASSWORDLENGTH for plant " + (plant == null ? "null" : plant.getCode()));
    		isDefaultMinPasswordLengthSystemSetting = false;
    	}

    	try {
    		minPasswordLengthSystemSetting = AppServer.getInstance().getIntSettingValue(plant, "MINPASSWORDLENGTH");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting MINPASSWORDLENGTH for plant " + (plant == null ? "null" : plant.getCode()));
    		minPasswordLengthSystemSetting = 0;
    	}    	
    }
    
    
    /**
     * If a module check fails, the module is treated as absent, so the validators that depend on
     * it refuse to enable the feature and issue a warning.
     */
    private void readModules(String plantCode) {
        try {
            hasModuleDashboard = AppServer.getInstance().hasModule(plantCode, "DASHBOARD");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module DASHBOARD for plant " + plantCode);
            hasModuleDashboard = false;
        }
        try {
        	hasModuleMasterAccountManagement = AppServer.getInstance().hasModule(plantCode, "MASTERACCOUNTMANAGEMENT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module MASTERACCOUNTMANAGEMENT for plant " + plantCode);
            hasModuleMasterAccountManagement = false;
        }
    }
	
	
	@AbsTransactional(doCommit= true)
	public String processUserGroup(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
		logger.debug(objType);
		String response = "";
		try {
			// Create-or-update requests go down the add path; processAddMode switches to modify
			// when the group already exists. The checks run in a fixed order and the first match
			// wins. If no mode matches, nothing is changed, the transaction still commits and the
			// response stays empty.
			boolean isAddMode = isAddModeOnly(header) || isCreateOrUpdateModeOnly(header);
			boolean isModifyMode = isUpdateModeOnly(header);
			boolean isRetrieveMode = isRetrieveModeOnly(header);
			boolean isRemoveMode = isDeleteModeOnly(header);
			
			UserGroupRequest userGroupType = (UserGroupRequest)objType;
			
			if (isAddMode) processAddMode(userGroupType, isCreateOrUpdateModeOnly(header));
			else if (isModifyMode) processModifyMode(userGroupType);
			else if (isRetrieveMode){ 
				// convertToXML takes a list, so the single retrieved group is wrapped in one. Only
				// this branch produces a response body.
				UserGroup userGroup = processRetriveMode(userGroupType); 
				ArrayList<UserGroup> ugList = new ArrayList<UserGroup>(); 
				ugList.add(userGroup); 
				response = ProcessUserGroup.convertToXML(ugList);
			}
			else if (isRemoveMode) processRemoveMode(userGroupType);
			
			// Reached only when every step succeeded; any exception skips it and ends in a
			// rollback below.
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			// The exception message becomes the error code (for example "ABS001" from
			// processAddMode). This replaces any warning code and detail set earlier in the call.
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch(Exception ex) {
			// Any other failure is logged and reported with a generic "Error" code and the
			// exception text.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();	
			returnCode = "ERROR";	
		} finally {
			// When web service logging is on and nothing was produced, an XML body is built from
			// null so the log still has content.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessUserGroup.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				// Runs on success and on failure. Any error here is only logged, so it cannot
				// replace the return value or the exception outcome above.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// The status is not in this string; it travels through setWebServiceLogAndMessageResponse.
		return response;
	}
	
		
	/**
	 * An ID above -1 means a group with that name exists. Example: create-or-update with an
	 * existing ID of 7 becomes a modify; a plain add with ID 7 throws ABS001. An empty description
	 * defaults to the current user's name. Business units are linked after create because
	 * checkBusinessUnits reads the new group's ID.
	 */
	public void processAddMode(UserGroupRequest userGroupRequest, boolean isCreateOrUpdate) throws ABSWebServiceException, ServerArchipelException, Exception {
		long userGroupID = getUserGroupID(userGroupRequest.getGroupName());
		if (isCreateOrUpdate && userGroupID > -1) {
			processModifyMode(userGroupRequest);
		} else {
			isUpdate = false;
			if (userGroupID > -1) throw new ABSWebServiceException("ABS001");
			UserGroup newUserGroup = new UserGroup();
			newUserGroup.setGroupName(userGroupRequest.getGroupName());
			if (isEmpty(userGroupRequest.getDescription())) 
				newUserGroup.setDescription(pdSysUserProfile.getUserNameByID(AppServer.getCurrentSysUserID()));
			else newUserGroup.setDescription(userGroupRequest.getDescription());
			validateFields(userGroupRequest, newUserGroup, isUpdate);
			pdUserGroup.create(newUserGroup);
			checkBusinessUnits(userGroupRequest, newUserGroup.getID());
		}
	}
	
	/**
	 * The name is written back with the same value it was looked up by. The description changes
	 * only when the request supplies a non-empty one, so a blank value keeps the stored text.
	 */
	public void processModifyMode(UserGroupRequest userGroupRequest) throws ABSWebServiceException, ServerArchipelException	{
		UserGroup userGroup = validateUserGroup(userGroupRequest.getGroupName());
		isUpdate = true;
		userGroup.setGroupName(userGroupRequest.getGroupName());
		if (!isEmpty(userGroupRequest.getDescription()))
			userGroup.setDescription(userGroupRequest.getDescription());
		validateFields(userGroupRequest, userGroup, isUpdate);	
		pdUserGroup.store(userGroup);	
		checkBusinessUnits(userGroupRequest, userGroup.getID());
	}
	
	/**
	 * A group that still has users is marked inactive instead of removed, so those users keep a
	 * valid group reference.
	 */
	public void processRemoveMode(UserGroupRequest userGroupType) throws ABSWebServiceException, ServerArchipelException {
		UserGroup userGroup = validateUserGroup(userGroupType.getGroupName());
		if (pdSysUserProfile.getNumberOfUsersForUserGroup(userGroup.getID()) > 0)
			pdUserGroup.updateUserGroupToInactive(userGroup.getID());
		else pdUserGroup.remove(userGroup.getID());
	}
	
	public UserGroup processRetriveMode(UserGroupRequest userGroupType) throws ABSWebServiceException, ServerArchipelException {
		return validateUserGroup(userGroupType.getGroupName());
	}
	
	
	/**
	 * An absent flag is treated as false. When the request asks for true but BILL5LEASE is off, a
	 * warning is set; an add then stores false and an update keeps the stored value. Otherwise the
	 * request value is used.
	 */
	protected boolean validateEnableLeaseBuyBack(UserGroupRequest userGroupRequest, boolean isUGEnableLeaseBuyBack, boolean isUpdate) throws ABSWebServiceException {
		Boolean isWSEnableLeaseBuyBack = null;
		if (userGroupRequest.isSetEnableLeaseBuyBack())
			isWSEnableLeaseBuyBack = userGroupRequest.isEnableLeaseBuyBack();
		else isWSEnableLeaseBuyBack = false;
		
		if (isEmpty(isWSEnableLeaseBuyBack) ) {
			if (!isUpdate) return bill5LeaseSystemSetting;
			else return isUGEnableLeaseBuyBack;
		} else if(!bill5LeaseSystemSetting &&  isWSEnableLeaseBuyBack.booleanValue()){
			setWarningResponse("EnableLeaseBuyBack");
			if (!isUpdate) return false;
			else return isUGEnableLeaseBuyBack;
		} else return isWSEnableLeaseBuyBack.booleanValue();	
	}
	
	/**
	 * Maps the text to 0, 1 or 2, and any other text to 0. Without the dashboard module only "No
	 * Access" is accepted; the two inquiry levels give a warning. Example: an update asking for
	 * "Inquiry Only" on a plant without the module keeps the stored level. The same rule serves
	 * the wearer and client switchboards.
	 */
	protected byte validateDashboard(String wsDashBoard, byte ugDashBoard, boolean isUpdate) throws ABSWebServiceException {
		byte realValue = 0;
		if (isEmpty(wsDashBoard)) {
			if (!isUpdate) return 0;
			else return ugDashBoard;
		} else if (!hasModuleDashboard && ("Inquiry Only".equals(wsDashBoard) || "Inquiry and Modify".equals(wsDashBoard)) ){
			setWarningResponse("DashBoard");
			if (!isUpdate) return 0;
			else return  ugDashBoard;
		} else {
			if ("No Access".equals(wsDashBoard)) realValue = 0;
			else if("Inquiry Only".equals(wsDashBoard)) realValue = 1; 
			else if("Inquiry and Modify".equals(wsDashBoard)) realValue = 2;
			
			return realValue;
		}
	}

	/**
	 * The callers pass false when the request omits the flag. Both contract and price list rights
	 * depend on the MASTERACCOUNTMANAGEMENT module in the same way.
	 */
	protected boolean validateAuthRights(boolean isWSAuthRights, boolean isUGAuthRights, boolean isUpdate) throws ABSWebServiceException {
		if (isEmpty(isWSAuthRights) ) {
			if (!isUpdate) return hasModuleMasterAccountManagement;
			else return isUGAuthRights;
		} else if (!hasModuleMasterAccountManagement && isWSAuthRights){
			setWarningResponse("AuthRights");
			if (!isUpdate) return false;
			else return isUGAuthRights;
		} else return isWSAuthRights;	
	}
	
	/**
	 * Setting 1 forces true and setting 0 forces false, with a warning when the request disagrees,
	 * in both add and update. Example: setting 0 and request true gives a warning and false. Any
	 * other setting value accepts the request.
	 */
	protected boolean validateMultipleLoginAllowed(UserGroupRequest userGroupRequest, boolean isUGMultipleLoginAllowed, boolean isUpdate) throws ABSWebServiceException {
		Boolean isWSMultipleLoginAllowed = null;
		if (userGroupRequest.isSetMultipleLoginAllowedCheck())
			isWSMultipleLoginAllowed = userGroupRequest.isMultipleLoginAllowedCheck();
		else isWSMultipleLoginAllowed = false;
		
		if (isEmpty(isWSMultipleLoginAllowed)) {
			if (!isUpdate) return false;
			else return isUGMultipleLoginAllowed;
		} else if (multipleLoginAllowedSystemSetting == 1 &&  !isWSMultipleLoginAllowed.booleanValue()) {
			setWarningResponse("MultipleLoginAllowedCheck");
			return true;
		} else if(isWSMultipleLoginAllowed.booleanValue() && multipleLoginAllowedSystemSetting == 0) {
			setWarningResponse("MultipleLoginAllowedCheck");
			return false;	
		} else return isWSMultipleLoginAllowed.booleanValue();	
	}
	
	/**
	 * ssValue is false for setting 0, true for setting 1, and otherwise the request value. When
	 * the setting is not a default, a differing request gets a warning; an add stores ssValue and
	 * an update stores the request value. Example: setting 1, request false gives a warning; an
	 * add stores true and an update stores false.
	 */
	protected boolean validatePasswordChangeAllowed(UserGroupRequest userGroupRequest, boolean isUGPasswordChangeAllowed, boolean isUpdate) throws ABSWebServiceException {
		Boolean isWSPasswordChangeAllowed = null;
		if (userGroupRequest.isSetPassWordChangeAllowedFromMenu())
			isWSPasswordChangeAllowed = userGroupRequest.isPassWordChangeAllowedFromMenu();
		else isWSPasswordChangeAllowed = false;
		
		boolean ssValue = isWSPasswordChangeAllowed;
		if (changePasswordInMenuSystemSetting == 0)
			ssValue = false;
		else if (changePasswordInMenuSystemSetting == 1)
			ssValue = true;
			
		if (isEmpty(isWSPasswordChangeAllowed)) {
			if (!isUpdate) return ssValue;
			else return isUGPasswordChangeAllowed;
		} else {
			if (!isDefaultChangePasswordInMenuSystemSetting) {
				if (!Boolean.valueOf(isWSPasswordChangeAllowed).equals(ssValue)) { 
					setWarningResponse("PasswordChangeAllowedFromMenu");
				}
				
				if (!isUpdate) return ssValue;
				else return isWSPasswordChangeAllowed.booleanValue();
			} else {
				return isWSPasswordChangeAllowed.booleanValue();
			}
		}
	}
	
	/**
	 * Each listed code becomes a link row flagged 'I'; an unknown unit is stored with ID -1. The
	 * rows are saved together for the group. A duplicate row is only logged, so the surrounding
	 * transaction continues. Web service errors are rethrown to processUserGroup; other errors go
	 * to the shared handler.
	 */
	public void checkBusinessUnits(UserGroupRequest userGroupType, long userGroupID) throws ABSWebServiceException, ServerArchipelException {
		try {
			List<UserGroupRequest.BusinessUnits> businessUnits = userGroupType.getBusinessUnits();
			Iterator it = businessUnits.iterator();
			ArrayList<BusinessUnitPerUserGroup> result = new ArrayList<BusinessUnitPerUserGroup>();
			while(it.hasNext()) {
				UserGroupRequest.BusinessUnits businessUnitType = (UserGroupRequest.BusinessUnits)it.next();
				BusinessUnit businessUnit = validateBusinessUnit(businessUnitType.getBusinessUnitCode());
				BusinessUnitPerUserGroup bupug = new BusinessUnitPerUserGroup(businessUnit != null ? businessUnit.getID() : -1);
				bupug.setDbFlag('I');
				result.add(bupug);
			}
			pdBusinessUnitPerUserGroup.storeAll(userGroupID, result);
		} catch(UniqueConstrainedException uce) {
			ExceptionHandlerServer.addToLog("Fail to create record in businessunitperusergroup table. Record already exists.");
		} catch (ABSWebServiceException awse) {
			throw awse;
		}catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);				
		}		
	}
	
	/**
	 * An absent value stays null and takes the setting (add) or the stored value (update). The
	 * value mapped from null is computed but not used on that path. A given value follows the same
	 * default rule as the password-change setting; the int setting is cast to byte.
	 */
	protected byte validatePasswordComplexity(UserGroupRequest userGroupRequest, byte ugPasswordComplexity, boolean isUpdate) throws ABSWebServiceException {
		String wsPasswordComplexity = null;
		if (userGroupRequest.isSetPassWordComplexity())
			wsPasswordComplexity = userGroupRequest.getPassWordComplexity();
		
		byte wsRealValue = validateValueForPasswordComplexity(wsPasswordComplexity);
		if (isEmpty(wsPasswordComplexity)) {
			if (!isUpdate) 
				return (byte)usePasswordComplexitySystemSetting;
			else return ugPasswordComplexity;
		} else {
			if (!isDefaultUsePasswordComplexitySystemSetting) {
				if (wsRealValue != usePasswordComplexitySystemSetting) { 
					setWarningResponse("PasswordComplexity");
				}
				
				if (!isUpdate) return (byte)usePasswordComplexitySystemSetting;
				else return wsRealValue;
			} else {
				return wsRealValue;
			}
		}	
	}
	
	/**
	 * The contact manager module flag is inherited; it gates this flag the same way the lease flag
	 * is gated by BILL5LEASE.
	 */
	protected boolean validateContactManagerActive(UserGroupRequest userGroupRequest, boolean isUGContactManagerActive, boolean isUpdate) throws ABSWebServiceException {
		Boolean isWSContactManagerActive = null;
		if (userGroupRequest.isSetContactManagerActive())
			isWSContactManagerActive = userGroupRequest.isContactManagerActive();
		else isWSContactManagerActive = false;
		
		if (isEmpty(isWSContactManagerActive) ) {
			if (!isUpdate) return hasModuleContactManager;
			else return isUGContactManagerActive;
		} else if (!hasModuleContactManager && isWSContactManagerActive.booleanValue()){
			setWarningResponse("ContactManagerActive");
			if (!isUpdate) return false;
			else return isUGContactManagerActive;
		} else return isWSContactManagerActive.booleanValue();	
	}
	
	/**
	 * Each warning overwrites the code but appends to the detail. Example: two warnings give "
	 * Please check DashBoard field. Please check AuthRights field." A later caught exception in
	 * processUserGroup replaces all three fields.
	 */
	public void setWarningResponse(String field) throws ABSWebServiceException{
		errorCode = "SYSW001";
		returnCode = "WARNING";
		errorMessageDetailed = (errorMessageDetailed != null ? errorMessageDetailed : "") + " Please check " + field + " field.";
	}
	
	
	/**
	 * -1 marks an absent value, so a request of -1 is also treated as absent. validateFields casts
	 * the result to byte, so lengths above 127 wrap (200 becomes -56).
	 */
	protected int validateMinPasswordLength(UserGroupRequest userGroupRequest, int ugMinPasswordLength, boolean isUpdate) throws ABSWebServiceException {
		int wsMinPassWordLength = -1;
		if (userGroupRequest.isSetMinPassWordLength())
			wsMinPassWordLength = userGroupRequest.getMinPassWordLength();
					
		if (wsMinPassWordLength == -1) {
			if (!isUpdate) 
				return minPasswordLengthSystemSetting;
			else return ugMinPasswordLength;
		} else {								// wsMinPassWordLength IS SET
			if (!isDefaultMinPasswordLengthSystemSetting) {
				if (wsMinPassWordLength != minPasswordLengthSystemSetting) { 
					setWarningResponse("MinPasswordLength");
				}
				
				if (!isUpdate) return minPasswordLengthSystemSetting;
				else return wsMinPassWordLength;
			} else {
				return wsMinPassWordLength;
			}
		}	
	}
	
	/**
	 * Unknown or null text maps to 1, the same value as "Minimum Length".
	 */
	protected byte validateValueForPasswordComplexity(String passwordComplexity) throws ABSWebServiceException{
		byte realValue = 1;
		if ("No rules".equals(passwordComplexity) ) realValue = 0;
		else if("Minimum Length".equals(passwordComplexity)) realValue = 1; 
		else if("Microsoft Password Complexity rules".equals(passwordComplexity)) realValue = 2;
		return realValue;
	}
	
	
	
	/**
	 * Fields are set in order, and each validator reads the group's current value: stored values
	 * on update, the new object's initial values on add. Remark, payment-term change,
	 * password-required (true when the number is above 0) and invoiced-till-date are taken from
	 * the request whether or not they were set.
	 */
	public void validateFields(UserGroupRequest userGroupRequest, UserGroup userGroup, boolean isUpdate) throws ABSWebServiceException, ServerArchipelException {
		if (userGroupRequest.isSetActive()) userGroup.setActive(userGroupRequest.isActive());
		userGroup.setRemark(userGroupRequest.getRemark());
		if (userGroupRequest.isSetSingleTask()) userGroup.setSingleTask(userGroupRequest.isSingleTask());	
		userGroup.setContactManagerActive(validateContactManagerActive(userGroupRequest, userGroup.isContactManagerActive(), isUpdate));
		userGroup.setEnableLeaseBuyBack(validateEnableLeaseBuyBack(userGroupRequest, userGroup.isEnableLeaseBuyBack(), isUpdate));
		userGroup.setAllowChngCustPaymentTerm(userGroupRequest.isAllowChangeCustomerPaymentTerm());

		String wsDashBoard = null;
		if (userGroupRequest.isSetDashBoard()) wsDashBoard = userGroupRequest.getDashBoard().value(); 
		userGroup.setDashboard(validateDashboard(wsDashBoard, userGroup.getDashboard(), isUpdate));
		
		boolean isWSAuthRightsContract = false;
		if (userGroupRequest.isSetAuthRightsContract())
			isWSAuthRightsContract = userGroupRequest.isAuthRightsContract();
 		userGroup.setAuthRightsContract(validateAuthRights(isWSAuthRightsContract, userGroup.isAuthRightsContract(), isUpdate));
 		
		boolean isWSAuthRightsPriceList = false;
		if (userGroupRequest.isSetAuthRightsPriceList())
			isWSAuthRightsPriceList = userGroupRequest.isAuthRightsPriceList();
		userGroup.setAuthRightsPricelist(validateAuthRights(isWSAuthRightsPriceList, userGroup.isAuthRightsPricelist(), isUpdate));
				
		userGroup.setPasswordRequired(userGroupRequest.getPassWordRequired() > 0 ? true : false);
	
		userGroup.setMultipleLoginAllowed(validateMultipleLoginAllowed(userGroupRequest, userGroup.isMultipleLoginAllowed(), isUpdate));
		userGroup.setPasswordChangeAllowed(validatePasswordChangeAllowed(userGroupRequest, userGroup.isPasswordChangeAllowed(), isUpdate));
		userGroup.setPasswordComplexity(validatePasswordComplexity(userGroupRequest, userGroup.getPasswordComplexity(), isUpdate));
		userGroup.setMinPasswordLength((byte)validateMinPasswordLength(userGroupRequest, userGroup.getMinPasswordLength(), isUpdate));
		
		userGroup.setInvoicedTillDate(userGroupRequest.isNoAccessInvoicedTillDate());
	
		String wsSwitchBoardWearers = null;
		if (userGroupRequest.isSetSwitchBoardWearers()) wsSwitchBoardWearers = userGroupRequest.getSwitchBoardWearers().value(); 
		userGroup.setDashboardWearer(validateDashboard(wsSwitchBoardWearers, userGroup.getDashboardWearer(), isUpdate));
		
		String wsSwitchBoardClients = null;
		if (userGroupRequest.isSetSwitchBoardClients()) wsSwitchBoardClients = userGroupRequest.getSwitchBoardClients().value(); 
		userGroup.setDashboardClient(validateDashboard(wsSwitchBoardClients, userGroup.getDashboardClient(), isUpdate));
	}

	
}
