package obvatia.bl.webservice.blweb.contact;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Common base of the contact (contact manager) web services: the WS_CONTACT module flag and the
 * checks of the keys of a contact request (customer, business unit, users, contact person,
 * department, category, call number).
 */
@Service
@Scope("prototype")
public class InterfaceBOSGenericContact extends InterfaceBOSGenericWebSrv {

	/**
	 * The flag stays false until initialize has run, and it stays false whenever the check cannot
	 * be made.
	 */
	protected boolean hasWS_CONTACT = false;

	@PostConstruct
	private void initialize() {
		// A failed check, also a missing business unit or plant, leaves the module off.
		try {
			// If the session or its current business unit is not set yet, the NullPointerException
			// is caught below and the module stays off.
			hasWS_CONTACT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WS_CONTACT");
		} catch (Exception e) {
			hasWS_CONTACT = false;
		}
	}

	/**
	 * Turns a failure of a look-up into the web-service error: an ABSWebServiceException passes,
	 * anything else is logged and becomes ABS999 (not logged when levelLog is 2).
	 */
	private ABSWebServiceException toWebServiceException(Exception ex) {
		if (ex instanceof ABSWebServiceException) {
			return (ABSWebServiceException) ex;
		}
		if (levelLog != NEVER_LOG) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		// The cause is not carried into ABS999; it only appears in the log.
		return new ABSWebServiceException("ABS999");
	}

	/**
	 * ID found by a look-up, -1 when there is no such row.
	 */
	private static long findID(String table, String idField, String field1, Object value1, String field2, Object value2) throws Exception {
		try {
			// The two getIDByCode forms take their fields in different orders. The one-key form
			// takes the key field before the ID field, and the two-key form takes the ID field
			// first.
			if (field2 == null) {
				return HelperService.getIDByCode(table, field1, idField, value1);
			}
			return HelperService.getIDByCode(table, idField, field1, value1, field2, value2);
		} catch (ExhaustedResultSetException erse) {
			return -1L;
		}
	}

	/**
	 * Returns the customer (as link) with that customer number (CUS001 when unknown).
	 */
	protected CustomerLink validateCustomerLink(long customerNumber) throws ABSWebServiceException {
		try {
			long id = findID("CUSTOMER", "CUSTOMER_ID", "CUSTOMERNUMBER", Long.valueOf(customerNumber), null, null);
			if (id <= 0) {
				throw new ABSWebServiceException("CUS001", "", " <CustomerNumber> " + customerNumber);
			}
			return new CustomerLink(id, customerNumber);
		} catch (Exception ex) {
			// CUS001 thrown in the try is caught here and passes through toWebServiceException
			// unchanged.
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the business unit with that code (ABS002 when unknown). Without a code the business
	 * unit of the session is used.
	 *
	 * @param customerID the customer of the contact (for the message)
	 */
	protected BusinessUnit validateBusinessUnit(String businessUnitCode, long customerID) throws ABSWebServiceException {
		try {
			// A code of only spaces counts as no code.
			if (businessUnitCode == null || businessUnitCode.trim().length() == 0) {
				BusinessUnit bu = session.getCurrentBusinessUnit();
				// The result is built from the ID and code of the session unit, not from the
				// session's own object.
				return new BusinessUnit(bu.getID(), bu.getCode());
			}
			long id = findID("BUSINESSUNIT", "BUSINESSUNIT_ID", "CODE", businessUnitCode, null, null);
			if (id <= 0) {
				throw new ABSWebServiceException("ABS002", "", " <BusinessUnitCode> " + businessUnitCode + " (customer " + customerID + ")");
			}
			return new BusinessUnit(id, businessUnitCode);
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the system user with that name (ABS002 when unknown); with a business unit code the
	 * user group of the user must be allowed on that business unit (CTC006).
	 */
	protected SysUserProfile validateSystemUserName(String userName, String businessUnitCode) throws ABSWebServiceException {
		// A blank name is rejected before any lookup.
		if (userName == null || userName.trim().length() == 0) {
			throw new ABSWebServiceException("ABS007", "", " <UserName> !");
		}
		try {
			SysUserProfile sysUser = pdSysUserProfile.findSysUser(userName);
			if (sysUser == null || sysUser.getID() <= 0) {
				throw new ABSWebServiceException("ABS002", "", " <UserName> " + userName);
			}
			// The group check is skipped when businessUnitCode is null or the user has no group.
			// An empty code is still checked.
			if (businessUnitCode != null && sysUser.getUserGroup() != null
					&& !pdBusinessUnitPerUserGroup.existsBusinessUnitDefinedForUserGroup(sysUser.getUserGroup().getID(), businessUnitCode)) {
				throw new ABSWebServiceException("CTC006", "", " <UserName> " + userName);
			}
			return sysUser;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the contact person of the customer, by number (byNumber true) or by name (ABS002
	 * when unknown).
	 */
	protected ContactPerson validateContactPerson(long contactPersonNumber, String contactPersonName, boolean byNumber, long customerNumber)
			throws ABSWebServiceException {
		try {
			// The customer is resolved first, so an unknown customer reports CUS001 before any
			// person lookup.
			long customerID = findID("CUSTOMER", "CUSTOMER_ID", "CUSTOMERNUMBER", Long.valueOf(customerNumber), null, null);
			if (customerID <= 0) {
				throw new ABSWebServiceException("CUS001", "", " <CustomerNumber> " + customerNumber);
			}
			// Both lookups are limited to this customer's ID, so a matching number or name under
			// another customer is not found.
			long id = byNumber
					? findID("CONTACTPERSON", "CONTACTPERSON_ID", "CONTACTPERSONNUMBER", Long.valueOf(contactPersonNumber), "CUSTOMER_ID", Long.valueOf(customerID))
					: findID("CONTACTPERSON", "CONTACTPERSON_ID", "NAME", contactPersonName, "CUSTOMER_ID", Long.valueOf(customerID));
			if (id <= 0) {
				throw new ABSWebServiceException("ABS002", "", " <ContactPerson> " + (byNumber ? String.valueOf(contactPersonNumber) : contactPersonName));
			}
			ContactPerson contactPerson = new ContactPerson(id);
			pdContactPerson.loadInfo(contactPerson);
			return contactPerson;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the department with that number of the customer (DEPT001 when unknown).
	 */
	protected DepartmentLink validateDepartmentLink(long departmentNumber, long customerID) throws ABSWebServiceException {
		try {
			// This method takes a customer ID, not a customer number, and that ID is the first key
			// of the lookup.
			long id = findID("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customerID), "DEPARTMENTNUMBER", Long.valueOf(departmentNumber));
			if (id <= 0) {
				throw new ABSWebServiceException("DEPT001", "", " <DepartmentNumber> " + departmentNumber);
			}
			DepartmentLink departmentLink = new DepartmentLink(id);
			departmentLink.setDepartmentNumber(departmentNumber);
			return departmentLink;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the contact category with that code (ABS002 when unknown).
	 */
	protected ContactCategory validateContactCategory(String categoryCode) throws ABSWebServiceException {
		if (categoryCode == null || categoryCode.trim().length() == 0) {
			throw new ABSWebServiceException("ABS007", "", " <ContactCategoryCode> !");
		}
		try {
			long id = findID("CONTACTCATEGORY", "CONTACTCATEGORY_ID", "CODE", categoryCode, null, null);
			if (id <= 0) {
				throw new ABSWebServiceException("ABS002", "", " <ContactCategoryCode> " + categoryCode);
			}
			ContactCategory category = new ContactCategory(id);
			pdContactCategory.loadInfo(category);
			return category;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}

	/**
	 * Returns the loaded contact with that call number (CTC011 when unknown).
	 */
	protected Contact validateContact(long callNumber) throws ABSWebServiceException {
		try {
			long id = findID("CONTACT", "CONTACT_ID", "CALLNUMBER", Long.valueOf(callNumber), null, null);
			if (id <= 0) {
				throw new ABSWebServiceException("CTC011", "", " <CallNumber> " + callNumber);
			}
			Contact contact = new Contact(id);
			pdContact.load(contact);
			return contact;
		} catch (Exception ex) {
			throw toWebServiceException(ex);
		}
	}
}
