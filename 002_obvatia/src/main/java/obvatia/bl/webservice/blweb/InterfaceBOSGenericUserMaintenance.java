package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Common base of the user maintenance web services (user groups, system users): the modules that
 * decide which rights can be granted and the default password expiry of the plant.
 */
@Service
@Scope("prototype")
public class InterfaceBOSGenericUserMaintenance extends InterfaceBOSGenericWebSrv {

	protected IPDUserGroup pdUserGroup;

	/**
	 * These stay false when initialize finds no plant in the session.
	 */
	protected boolean hasModuleCentralStock = false;
	protected boolean hasModuleContactManager = false;
	protected boolean hasModuleContainerShippingScan = false;
	protected boolean hasModuleCreditCardInterface = false;
	protected boolean hasModuleWashroom = false;

	/** Default password expiry (days) of the plant, setting PASSWORDEXPIRES. */
	protected int ssDefPasswordExpiration = 0;
	/** True when the plant has no own value for PASSWORDEXPIRES and the default is used. */
	protected boolean isSSDefPasswordExpirationUsedAsDef = false;

	/**
	 * This runs after injection and needs the session's plant. Without a plant, the module flags
	 * stay false and the expiry stays 0.
	 */
	@PostConstruct
	private void initialize() {
		Plant plant = null;
		String plantCode = null;
		try {
			plant = session.getCurrentBusinessUnit().getPlant();
			plantCode = plant.getCode();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "No plant in the session for the user maintenance web service");
			return;
		}
		hasModuleCentralStock = hasModule(plantCode, "CENTRALSTOCK");
		hasModuleContactManager = hasModule(plantCode, "CONTACTMANAGER");
		hasModuleContainerShippingScan = hasModule(plantCode, "CONTAINERSHIPPINGSCAN");
		hasModuleCreditCardInterface = hasModule(plantCode, "CREDITCARDINTERFACE");
		hasModuleWashroom = hasModule(plantCode, "WASHROOM");
		try {
			ssDefPasswordExpiration = AppServer.getInstance().getIntSettingValue(plant, "PASSWORDEXPIRES");
			isSSDefPasswordExpirationUsedAsDef = AppServer.getInstance().isSettingUsedAsDefault(plant, "PASSWORDEXPIRES");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting PASSWORDEXPIRES for plant " + plantCode);
			// Both values are reset because the first read may have succeeded before the second
			// failed.
			ssDefPasswordExpiration = 0;
			isSSDefPasswordExpirationUsedAsDef = false;
		}
	}

	/**
	 * Module check that answers false when the module cannot be read.
	 */
	private boolean hasModule(String plantCode, String module) {
		try {
			return AppServer.getInstance().hasModule(plantCode, module);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error checking module " + module + " for plant " + plantCode);
			return false;
		}
	}

	/**
	 * @return true when the optional boolean of the request is not given
	 */
	protected boolean isEmpty(Boolean value) {
		return value == null;
	}

	/**
	 * @return true when the text of the request is not given or blank
	 */
	protected boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * A primitive boolean of the request is always given.
	 *
	 * @return false
	 */
	protected boolean isEmpty(boolean value) {
		return false;
	}

	/**
	 * Turns a failure of a look-up into the web-service error: an ABSWebServiceException passes,
	 * anything else is logged and becomes ABS999 (not logged when levelLog is 2).
	 */
	private ABSWebServiceException toWebServiceException(Exception ex) {
		// ABSWebServiceExceptions thrown inside the callers' try blocks (WU001, WU002, WU003,
		// EMP001) pass through unchanged instead of becoming ABS999.
		if (ex instanceof ABSWebServiceException) {
			return (ABSWebServiceException) ex;
		}
		if (levelLog != NEVER_LOG) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return new ABSWebServiceException("ABS999");
	}

	/**
	 * Returns the ID of the user group with that name, -1 when there is none.
	 */
	protected long getUserGroupID(String groupName) throws ABSWebServiceException {
		if (isEmpty(groupName)) {
			throw new ABSWebServiceException("ABS007", "", " <GroupName> !");
		}
		try {
			return HelperService.getIDByCode("USERGROUP", "GROUPNAME", "USERGROUP_ID", groupName);
		} catch (ExhaustedResultSetException erse) {
			return -1L;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the loaded user group with that name; ABS002 when there is none.
	 */
	protected UserGroup validateUserGroup(String groupName) throws ABSWebServiceException {
		long userGroupID = getUserGroupID(groupName);
		// "<= 0" catches both the -1 for a missing row and an ID of 0.
		if (userGroupID <= 0) {
			throw new ABSWebServiceException("ABS002", "", " <GroupName> " + groupName);
		}
		try {
			UserGroup userGroup = new UserGroup(userGroupID);
			pdUserGroup.load(userGroup);
			return userGroup;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the user group a system user is put in: it must exist and be active (WU001).
	 */
	protected UserGroup validateUserGroupForSystemUser(String groupName) throws ABSWebServiceException {
		long userGroupID = getUserGroupID(groupName);
		if (userGroupID <= 0) {
			throw new ABSWebServiceException("WU001", "", " <UserGroupName> " + groupName);
		}
		try {
			UserGroup userGroup = new UserGroup(userGroupID);
			pdUserGroup.load(userGroup);
			// This is thrown inside the try, and toWebServiceException passes it through as WU001.
			if (!userGroup.isActive()) {
				throw new ABSWebServiceException("WU001", "", " <UserGroupName> " + groupName + " is not active");
			}
			return userGroup;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/** A new profile (ID not set) holding only the name. */
	private static SysUserProfile newSysUser(String userName) {
		SysUserProfile sysUser = new SysUserProfile();
		sysUser.setName(userName);
		return sysUser;
	}

	/**
	 * Returns the system user with that name, loaded; a user that does not exist yet is returned
	 * as a new profile (ID not set) holding only the name, so the caller decides between add and
	 * update.
	 */
	protected SysUserProfile validateSystemUser(String userName) throws ABSWebServiceException {
		if (isEmpty(userName)) {
			throw new ABSWebServiceException("ABS007", "", " <UserName> !");
		}
		try {
			// A null result and InvalidSysUserException both give a new profile. Callers tell add
			// from update by the unset ID.
			SysUserProfile sysUser = pdSysUserProfile.findSysUser(userName);
			if (sysUser == null) {
				sysUser = newSysUser(userName);
			}
			return sysUser;
		} catch (InvalidSysUserException unknown) {
			// no user of that name yet (findSysUser reports it so)
			return newSysUser(userName);
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the language of a system user by its code (WU002 when unknown).
	 */
	protected Language validateLanguageForSystemUser(String languageCode) throws ABSWebServiceException {
		if (isEmpty(languageCode)) {
			throw new ABSWebServiceException("ABS007", "", " <LanguageCode> !");
		}
		try {
			Language language = pdLanguage.getLanguageForCode(languageCode);
			// A language with an ID of 0 or below counts as unknown, the same as a null one.
			if (language == null || language.getID() <= 0) {
				throw new ABSWebServiceException("WU002", "", " <LanguageCode> " + languageCode);
			}
			return language;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the plant of the employee of a system user: it must exist (SYS006) and be one of the
	 * plants of the user group (WU003).
	 */
	protected Plant validatePlantForSystemUser(long userGroupID, String plantCode) throws ABSWebServiceException {
		// This sits outside the try, so its own exception reaches the caller without going through
		// toWebServiceException.
		Plant plant = validatePlant(plantCode);
		try {
			ArrayList plants = pdSysUserProfile.getPlantsForUserGroup(userGroupID);
			// A null or empty plant list puts no limit on the plant. Any existing plant is
			// accepted.
			if (plants != null && !plants.isEmpty()) {
				boolean found = false;
				for (Object obj : plants) {
					// Elements are either Plant objects or values whose text is a number. A
					// non-numeric value throws NumberFormatException and ends as ABS999.
					long id = obj instanceof Plant ? ((Plant) obj).getID() : Long.parseLong(String.valueOf(obj));
					if (id == plant.getID()) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new ABSWebServiceException("WU003", "", " <PlantCode> " + plantCode);
				}
			}
			return plant;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the employee with that number in the plant (EMP001 when unknown).
	 */
	protected Employee validateEmployeeForSystemUser(long employeeNumber, long plantID) throws ABSWebServiceException {
		try {
			long employeeID;
			try {
				// The lookup is keyed by both employee number and plant, so the same number in
				// another plant is not found.
				employeeID = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER", Long.valueOf(employeeNumber), "PLANT_ID", Long.valueOf(plantID));
			} catch (ExhaustedResultSetException erse) {
				employeeID = -1L;
			}
			// A missing row (-1) and an ID of 0 both give EMP001.
			if (employeeID <= 0) {
				throw new ABSWebServiceException("EMP001", "", " <EmployeeNumber> " + employeeNumber);
			}
			Employee employee = new Employee(employeeID);
			pdEmployee.load(employee);
			return employee;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}
}
