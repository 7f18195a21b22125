/*
 * Handles contact web-service requests. processContact reads the mode from the service header and
 * passes the ContactRequest to one of four mode methods. It then commits or rolls back, and in a
 * finally block records the reply and any error code through setWebServiceLogAndMessageResponse.
 * The add and modify paths check each entry's customer, business unit, users, department and
 * category through the inherited validate helpers before pdContact creates or stores the Contact.
 * Retrieve and remove first check that the user's group may see the contact's business unit and
 * that the user has enough rights. All entries of one request share one transaction, so a failing
 * entry undoes the whole batch.
 */
package obvatia.bl.webservice.blweb.contact;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.contact.ProcessContact;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.contactrequest.ContactRequest;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <CODE>InterfaceBOSContact</CODE> provides methods to process the
 * Web Services requests for contact.
 *
 */
@Service
@Scope("prototype")
public class InterfaceBOSContact extends InterfaceBOSGenericContact {

    /**
     * Processes a contact request in add, modify, retrieve or remove mode.
     *
     * @param session a Session object
     * @param objType an object of type ContactRequest.
     * @param absServiceHeader the header of webService.
     * @return a reply string in XML format.
     * @throws ServerArchipelException if a fatal error has occurred.
     */
    @AbsTransactional(doCommit = true)
    public String processContact(Session session, Object objType, ABSServiceHeader absServiceHeader)
            throws ServerArchipelException, ABSWebServiceException {

        // This call sits outside the try, so an exception thrown here skips the rollback handlers
        // and the finally block, and no web-service log or reply is written for the call.
        initializeWebServiceForUsage(hasWS_CONTACT, "WS_CONTACT");

        logger.debug(objType);

        boolean isAddMode;
        boolean isModifyMode;
        boolean isRetrieveMode;
        boolean isRemoveMode;
        String response = "";

        // These defaults describe a successful call; the catch blocks overwrite them, and the
        // finally block always passes the current values on.
        String returnCode = "OK";
        String errorCode = null;
        String errorMessageDetailed = null;

        try {
            // Create-or-update headers are handled exactly like add, so a create-or-update request
            // always creates new contacts and never modifies existing ones.
            isAddMode = isAddModeOnly(absServiceHeader) || isCreateOrUpdateModeOnly(absServiceHeader);
            isModifyMode = isUpdateModeOnly(absServiceHeader);
            isRetrieveMode = isRetrieveModeOnly(absServiceHeader);
            isRemoveMode = isDeleteModeOnly(absServiceHeader);

            // If objType is not a ContactRequest, the ClassCastException is caught by the generic
            // handler below and reported as "ERROR".
            ContactRequest contactType = (ContactRequest) objType;

            // The modes are tested in a fixed order, so add wins if a header matches several. If
            // none matches, nothing is processed, the response stays empty and the empty
            // transaction is still committed.
            if (isAddMode) {
                ArrayList<Contact> contacts = processAddMode(contactType);
                response = ProcessContact.convertToXML(contacts, false);
            } else if (isModifyMode) {
                ArrayList<Contact> contacts = processModifyMode(contactType);
                response = ProcessContact.convertToXML(contacts, false);
            } else if (isRetrieveMode) {
                ArrayList<Contact> contacts = processRetriveMode(contactType);
                // Only retrieve passes true to convertToXML, while add and modify serialize the
                // saved contacts with false.
                response = ProcessContact.convertToXML(contacts, true);
            } else if (isRemoveMode) {
                // Remove produces no contact list, so response stays empty here and is only filled
                // by the finally block when createWebServiceLog is set.
                processRemoveMode(contactType);
            }

            // The commit comes after every entry of the request has been processed, so contacts
            // created, stored or removed by earlier entries are rolled back if a later entry
            // throws.
            Transaction.commit();
        } catch (ABSWebServiceException e) {
            Transaction.rollback();
            // The exception message is the error code itself, such as "CTC011" or "CTC006", and is
            // sent back as errorCode.
            errorCode = e.getMessage();
            errorMessageDetailed = e.getAditionalErrorMessage();
            returnCode = "ERROR";
        } catch (Exception e) {
            Transaction.rollback();
            // Any other failure is logged, and its message is passed to the caller with a generic
            // "Error" code.
            ExceptionHandlerServer.handleWithLogOnly(e, "Error! " + e.getMessage());
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + e.getMessage();
            returnCode = "ERROR";
        } finally {
            // When logging is on and no reply was built, as on error or in remove mode, an XML
            // reply with no contacts is generated so the log and message always carry a document.
            // A failure here is only logged so that the log write below still runs.
            if (createWebServiceLog && (response == null || response.equals(""))) {
                try {
                    response = ProcessContact.convertToXML(null, false);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            try {
                setWebServiceLogAndMessageResponse(absServiceHeader, errorCode, errorMessageDetailed, returnCode, response);
            } catch (Exception e1) {
                ExceptionHandlerServer.handleWithLogOnly(e1, "");
            }
        }
        // On error the returned string is either the empty-list XML built above or "", never the
        // error details, which only reach setWebServiceLogAndMessageResponse.
        return response;
    }


    /**
     * Builds and creates one new Contact per AddContact entry, giving missing optional sections
     * fixed defaults, and returns the created contacts in request order.
     */
    public ArrayList<Contact> processAddMode(ContactRequest contactType)
            throws ABSWebServiceException, ServerArchipelException, Exception {
        List contactsList = contactType.getAddContact();
        Iterator it = contactsList.iterator();
        ContactRequest.AddContact contact;
        ContactRequest.AddContact.ContactCreation contactCreationType;
        ContactRequest.AddContact.ContactFollowUp contactFollowUp;
        ContactRequest.AddContact.ContactInProgress contactInProgress;
        ContactRequest.AddContact.ContactClosing contactClosing;
        ContactRequest.AddContact.ContactPerson contactPerson;

        ArrayList<Contact> contacts = new ArrayList<Contact>();


        // Each entry is fully validated before pdContact.create, so a validation exception stops
        // the loop; earlier creates are undone by the caller's rollback.
        while (it.hasNext()) {
            contact = (ContactRequest.AddContact) it.next();

            contactCreationType = contact.getContactCreation();
            if (contact.isSetContactFollowUp()) {
                contactFollowUp = contact.getContactFollowUp();
            } else {
                contactFollowUp = null;
            }
            if (contact.isSetContactInProgress()) {
                contactInProgress = contact.getContactInProgress();
            } else {
                contactInProgress = null;
            }
            if (contact.isSetContactClosing()) {
                contactClosing = contact.getContactClosing();
            } else {
                contactClosing = null;
            }
            if (contact.isSetContactPerson()) {
                contactPerson = contact.getContactPerson();
            } else {
                contactPerson = null;
            }

            Contact newContact = new Contact();
            // The customer link must be set first, because the business-unit check and the
            // contact-person lookup below read it back from newContact.
            newContact.setCustomerLink(validateCustomerLink(contact.getCustomerNumber()));
            newContact.setBusinessUnit(validateBusinessUnit(contact.getBusinessUnitCode(),
                    newContact.getCustomerLink().getID()));
            // The creation date becomes newDate, and every follow-up, in-progress and closing date
            // below is checked against it.
            newContact.setNewDate(new Date(contactCreationType.getNewDate().toGregorianCalendar().getTimeInMillis()));

            SysUserProfile systemUser = validateSystemUserName(contactCreationType.getCreationUserName(),
                    contact.getBusinessUnitCode());

            newContact.setCreatedByUser(systemUser);
            newContact.setCreatedByUserName(systemUser.getName());

            if (contactFollowUp != null) {
                SysUserProfile sysUser = validateSystemUserName(contactFollowUp.getFollowUpUserName(),
                        contact.getBusinessUnitCode());
                newContact.setFollowUpByUser(sysUser);
                // User names are cut to 20 characters before being stored.
                newContact.setFollowUpByUserName(truncateIfTooLong(sysUser.getName(), 20));

                // The follow-up must lie strictly after the creation date; an equal instant also
                // fails with CTC007.
                validateDate(new Date(contactFollowUp.getFollowUpDate().toGregorianCalendar().getTimeInMillis()),
                        newContact.getNewDate());

                newContact.setFollowUpdate(new Timestamp(contactFollowUp.getFollowUpDate()
                        .toGregorianCalendar().getTimeInMillis()));

                if (contactFollowUp.isSetFollowUpNotes()) {
                    newContact.setFollowUpNotes(truncateIfTooLong(contactFollowUp.getFollowUpNotes(), 500));
                }
            } else {
                // With no follow-up section, the follow-up time is set to ABSUtil's maximum
                // timestamp, not left null. In-progress and closing dates below do the same with
                // ABSUtil's maximum date.
                newContact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
            }

            if (contactInProgress != null) {
                SysUserProfile sysUser = validateSystemUserName(contactInProgress.getInProgressUserName(),
                        contact.getBusinessUnitCode());
                newContact.setInProgressByUser(sysUser);

                validateDate(new Date(contactInProgress.getInProgressDate().
                        toGregorianCalendar().getTimeInMillis()), newContact.getNewDate());

                newContact.setInprogressDate(new Date(contactInProgress.getInProgressDate().
                        toGregorianCalendar().getTimeInMillis()));

                newContact.setInProgressByUserName(truncateIfTooLong(sysUser.getName(), 20));
            } else {
                newContact.setInprogressDate(ABSUtil.getABSMaxDate());
            }

            if (contactClosing != null) {
                SysUserProfile sysUser = validateSystemUserName(contactClosing.getClosingUserName(),
                        contact.getBusinessUnitCode());
                newContact.setClosedByUser(sysUser);

                validateDate(new Date(contactClosing.getClosingDate().
                        toGregorianCalendar().getTimeInMillis()), newContact.getNewDate());

                newContact.setCloseDate(new Date(contactClosing.getClosingDate().
                        toGregorianCalendar().getTimeInMillis()));

                newContact.setClosedByUserName(truncateIfTooLong(sysUser.getName(), 20));
            } else {
                newContact.setCloseDate(ABSUtil.getABSMaxDate());
            }
            // A contact person given by name is stored only as a 30-character name without a
            // lookup. Otherwise the number is resolved through validateContactPerson for the
            // contact's customer.
            if (contactPerson != null) {
                if (contactPerson.isSetContactPersonName()) {
                    newContact.setContactPersonName(truncateIfTooLong(contactPerson.getContactPersonName(), 30));
                } else {
                    newContact.setContactPerson(validateContactPerson(
                            contactPerson.getContactPersonNumber(), null, true,
                            newContact.getCustomerLink().getCustomerNumber()));
                }
            }

            if (contact.isSetDepartmentNumber()) {
                // The department is validated against the customer link chosen above, so it must
                // belong to that customer.
                newContact.setDepartmentLink(validateDepartmentLink(contact.getDepartmentNumber(),
                        newContact.getCustomerLink().getID()));
            }

            newContact.setContactCategory(validateContactCategory(contact.getContactCategoryCode()));

            // The match is exact and case-sensitive: "Low" gives 1 and "Medium" gives 2, while any
            // other text, such as "High" or "low", gives 3. A missing priority defaults to 2.
            if (contact.isSetPriority()) {
                if (contact.getPriority().equals("Low")) {
                    newContact.setPriority(1);
                } else if (contact.getPriority().equals("Medium")) {
                    newContact.setPriority(2);
                } else {
                    newContact.setPriority(3);
                }
            } else {
                newContact.setPriority(2);
            }

            newContact.setContactNotes(truncateIfTooLong(contact.getContactNotes(), 500));

            if (contact.isSetAttachement()) {
                newContact.setAttachment(truncateIfTooLong(contact.getAttachement(), 255));
            }

            if (contact.isSetShowOnRouteList()) {
                newContact.setShowOnRouteList(contact.isShowOnRouteList());
            } else {
                // The route-list flag defaults to false when it is absent.
                newContact.setShowOnRouteList(false);
            }

            // status: 4 closed, 3 in progress, 2 follow up, 1 new
            if (contactClosing != null) {
                // The most advanced section present decides the status. For example, an entry with
                // both follow-up and closing sections gets 4.
                newContact.setStatus(4);
            } else if (contactInProgress != null) {
                newContact.setStatus(3);
            } else if (contactFollowUp != null) {
                newContact.setStatus(2);
            } else {
                newContact.setStatus(1);
            }

            newContact.setStop(null);

            // Call numbers come from a sequence per business unit; unit code "BU1" draws from
            // "SEQ_CONTACTMGR_BU1".
            newContact.setCallNumber(pdSysUserProfile.getSequenceNextVal(
                    "SEQ_CONTACTMGR_" + contact.getBusinessUnitCode()));

            // The contact is added to the reply list before it is created, so if create throws,
            // the list is discarded together with the rolled-back transaction.
            contacts.add(newContact);
            pdContact.create(newContact);
        }


        return contacts;
    }

    /**
     * Loads the stored contact matching each ModifyContact entry's call number and business unit,
     * overwrites only the fields the entry sets, stores it, and returns the stored contacts.
     */
    public ArrayList<Contact> processModifyMode(ContactRequest contactType)
            throws ABSWebServiceException, ServerArchipelException {
        List contactsList = contactType.getModifyContact();
        Iterator it = contactsList.iterator();
        ContactRequest.ModifyContact contact;
        ContactRequest.ModifyContact.ContactFollowUp contactFollowUp;
        ContactRequest.ModifyContact.ContactInProgress contactInProgress;
        ContactRequest.ModifyContact.ContactClosing contactClosing;
        ContactRequest.ModifyContact.ContactPerson contactPerson;

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        while (it.hasNext()) {
            contact = (ContactRequest.ModifyContact) it.next();
            if (contact.isSetContactFollowUp()) {
                contactFollowUp = contact.getContactFollowUp();
            } else {
                contactFollowUp = null;
            }

            if (contact.isSetContactInProgress()) {
                contactInProgress = contact.getContactInProgress();
            } else {
                contactInProgress = null;
            }

            if (contact.isSetContactClosing()) {
                contactClosing = contact.getContactClosing();
            } else {
                contactClosing = null;
            }

            if (contact.getContactPerson() != null) {
                contactPerson = contact.getContactPerson();
            } else {
                contactPerson = null;
            }

            // The customer link is always validated, because the business-unit check needs its ID,
            // but it only replaces the stored link when the entry sets a customer number.
            CustomerLink customerLink = validateCustomerLink(contact.getCustomerNumber());
            BusinessUnit businessUnit = validateBusinessUnit(contact.getBusinessUnitCode(), customerLink.getID());
            Contact newContact = pdContact.getContactForCallNumberAndBusinessUnit(contact.getCallNumber(),
                    businessUnit.getID());
            // No stored contact with this call number in this business unit ends the request with
            // CTC011.
            if (newContact == null) {
                throw new ABSWebServiceException("CTC011");
            }
            if (contact.isSetCustomerNumber()) {
                newContact.setCustomerLink(customerLink);
            }
            newContact.setBusinessUnit(businessUnit);

            if (contactFollowUp != null) {
                SysUserProfile sysUser = validateSystemUserName(contactFollowUp.getFollowUpUserName(),
                        contact.getBusinessUnitCode());
                newContact.setFollowUpByUser(sysUser);
                newContact.setFollowUpByUserName(truncateIfTooLong(sysUser.getName(), 20));

                // Dates are checked against the creation date already stored on the contact, so a
                // phase dated at or before it fails with CTC007.
                validateDate(new Date(contactFollowUp.getFollowUpDate().toGregorianCalendar().getTimeInMillis()),
                        newContact.getNewDate());

                newContact.setFollowUpdate(new Timestamp(contactFollowUp.getFollowUpDate().
                        toGregorianCalendar().getTimeInMillis()));
                if (contactFollowUp.isSetFollowUpNotes()) {
                    newContact.setFollowUpNotes(truncateIfTooLong(contactFollowUp.getFollowUpNotes(), 500));
                }
            }


            if (contactInProgress != null) {
                SysUserProfile sysUser = validateSystemUserName(contactInProgress.getInProgressUserName(),
                        contact.getBusinessUnitCode());
                newContact.setInProgressByUser(sysUser);

                validateDate(new Date(contactInProgress.getInProgressDate().
                        toGregorianCalendar().getTimeInMillis()), newContact.getNewDate());

                newContact.setInprogressDate(new Date(contactInProgress.getInProgressDate().
                        toGregorianCalendar().getTimeInMillis()));
            }

            if (contactClosing != null) {
                newContact.setClosedByUser(validateSystemUserName(
                        contactClosing.getClosingUserName(), contact.getBusinessUnitCode()));

                validateDate(new Date(contactClosing.getClosingDate().
                        toGregorianCalendar().getTimeInMillis()), newContact.getNewDate());

                newContact.setCloseDate(new Date(contactClosing.getClosingDate().
                        toGregorianCalendar().getTimeInMillis()));
            }

            if (contactPerson != null) {
                if (contactPerson.isSetContactPersonName()) {
                    // Unlike add mode, a name is passed to validateContactPerson with -1 as the
                    // number and false as its flag, so the contact points to a looked-up person
                    // rather than a bare name.
                    newContact.setContactPerson(validateContactPerson(-1L, truncateIfTooLong(
                            contact.getContactPerson().getContactPersonName(), 30), false,
                            contact.getCustomerNumber()));
                } else {
                    newContact.setContactPerson(validateContactPerson(
                            contact.getContactPerson().getContactPersonNumber(), null, true,
                            contact.getCustomerNumber()));
                }
            }

            if (contact.isSetDepartmentNumber()) {
                // The department is checked against whichever customer link the contact now holds:
                // the new one if a customer number was sent, otherwise the stored one.
                newContact.setDepartmentLink(validateDepartmentLink(contact.getDepartmentNumber(),
                        newContact.getCustomerLink().getID()));
            }

            if (contact.isSetContactCategoryCode()) {
                newContact.setContactCategory(validateContactCategory(contact.getContactCategoryCode()));
            }

            newContact.setCallNumber(contact.getCallNumber());

            if (contact.isSetPriority()) {
                if (contact.getPriority().equals("Low")) {
                    newContact.setPriority(1);
                } else if (contact.getPriority().equals("Medium")) {
                    newContact.setPriority(2);
                } else {
                    newContact.setPriority(3);
                }
            }

            if (contact.isSetContactNotes()) {
                newContact.setContactNotes(truncateIfTooLong(contact.getContactNotes(), 500));
            }

            if (contact.isSetAttachement()) {
                newContact.setAttachment(truncateIfTooLong(contact.getAttachement(), 255));
            }

            if (contact.isSetShowOnRouteList()) {
                newContact.setShowOnRouteList(contact.isShowOnRouteList());
            }

            // status: 4 closed, 3 in progress, 2 follow up, 1 new
            // (without any of them the stored status is kept)
            if (contactClosing != null) {
                newContact.setStatus(4);
            } else if (contactInProgress != null) {
                newContact.setStatus(3);
            } else if (contactFollowUp != null) {
                newContact.setStatus(2);
            }

            contacts.add(newContact);
            pdContact.store(newContact);
        }
        return contacts;
    }

    /**
     * Returns, for each RetrieveContact entry, either the one contact named by its call number or
     * every contact the user may see, with referenced users, person, customer, department, unit
     * and category loaded for serialization.
     */
    public ArrayList<Contact> processRetriveMode(ContactRequest contactType) throws
            ABSWebServiceException, ServerArchipelException {
        List contactsList = contactType.getRetrieveContact();
        Iterator it = contactsList.iterator();
        ContactRequest.RetrieveContact contactPerson;

        long callNumber;

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        while (it.hasNext()) {
            contactPerson = (ContactRequest.RetrieveContact) it.next();
            callNumber = 0;
            ArrayList<Contact> allowedContacts = new ArrayList<Contact>();
            String userName = contactPerson.getUserName();
            // The user is validated without a business unit; the unit access check happens per
            // contact below.
            SysUserProfile systemUser = validateSystemUserName(userName, null);

            boolean isCallNumber = contactPerson.isSetCallNumber();

            if (isCallNumber) {
                callNumber = contactPerson.getCallNumber();
                Contact contact = validateContact(callNumber);

                // A contact whose unit has a code is only visible when the user's group has that
                // unit defined; otherwise the call fails with CTC006. A contact whose unit code is
                // null skips this check.
                if (contact.getBusinessUnit().getCode() != null &&
                        !pdBusinessUnitPerUserGroup.existsBusinessUnitDefinedForUserGroup(
                                systemUser.getUserGroup().getID(), contact.getBusinessUnit().getCode())) {
                    throw new ABSWebServiceException("CTC006");
                }

                // Without full contact-manager rights, the user must be the creator, follow-up
                // user, in-progress user or closer of the contact. For example, user ID 7 may read
                // a contact created by user 7 even if another user closed it; if no role matches,
                // CTC010 is raised.
                if (!systemUser.isContactManagerFullRights()) {
                    if ((contact.getCreatedByUser() == null || (contact.getCreatedByUser() != null &&
                            contact.getCreatedByUser().getID() != systemUser.getID())) &&
                            (contact.getFollowUpByUser() == null || (contact.getFollowUpByUser() != null &&
                                    contact.getFollowUpByUser().getID() != systemUser.getID())) &&
                            (contact.getInProgressByUser() == null || (contact.getInProgressByUser() != null &&
                                    contact.getInProgressByUser().getID() != systemUser.getID())) &&
                            (contact.getClosedByUser() == null || (contact.getClosedByUser() != null &&
                                    contact.getClosedByUser().getID() != systemUser.getID()))) {
                        throw new ABSWebServiceException("CTC010");
                    }
                }

                if (contact != null) {
                    allowedContacts.add(contact);
                }
            } else {
                // Without a call number, pdContact picks the visible contacts from the user's ID,
                // group and rights flag.
                allowedContacts = pdContact.getContactForCallNumberAndSystemUser(
                        systemUser.getID(), systemUser.getUserGroup().getID(),
                        systemUser.isContactManagerFullRights());
            }

            for (int i = 0; i < allowedContacts.size(); i++) {
                Contact contact = allowedContacts.get(i);
                if (contact.getCreatedByUser() != null) {
                    pdSysUserProfile.loadInfo(contact.getCreatedByUser());
                }

                if (contact.getFollowUpByUser() != null) {
                    pdSysUserProfile.loadInfo(contact.getFollowUpByUser());
                }

                if (contact.getInProgressByUser() != null) {
                    pdSysUserProfile.loadInfo(contact.getInProgressByUser());
                }

                if (contact.getClosedByUser() != null) {
                    pdSysUserProfile.loadInfo(contact.getClosedByUser());
                }

                if (contact.getContactPerson() != null) {
                    pdContactPerson.loadInfo(contact.getContactPerson());
                }
                if (contact.getCustomerLink() != null) {
                    // Only the customer ID is stored on the link, so a Customer is loaded by that
                    // ID to copy its number onto the link for the reply. Departments are filled
                    // the same way below.
                    Customer cust = new Customer(contact.getCustomerLink().getID());
                    pdCustomer.loadCustomerShortInfo(cust);
                    contact.getCustomerLink().setCustomerNumber(cust.getNumber());
                }
                if (contact.getDepartmentLink() != null) {
                    Department dept = new Department(contact.getDepartmentLink().getID());
                    pdDepartment.loadInfo(dept);
                    contact.getDepartmentLink().setDepartmentNumber(dept.getNumber());
                }
                if (contact.getBusinessUnit() != null) {
                    pdBusinessUnit.loadInfo(contact.getBusinessUnit());
                }
                if (contact.getContactCategory() != null) {
                    pdContactCategory.loadInfo(contact.getContactCategory());
                }

                // Contacts from all entries go into one list, so the same contact can appear more
                // than once if several entries select it.
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Deletes the contact named by each entry's call number. The entries are read from the
     * retrieve list of the request, which also supplies the user name.
     */
    public void processRemoveMode(ContactRequest contactType)
            throws ABSWebServiceException, ServerArchipelException {
        List contactsList = contactType.getRetrieveContact();
        Iterator it = contactsList.iterator();
        ContactRequest.RetrieveContact contactPerson;

        while (it.hasNext()) {
            contactPerson = (ContactRequest.RetrieveContact) it.next();
            long callNumber = contactPerson.getCallNumber();
            String userName = contactPerson.getUserName();
            SysUserProfile systemUser = validateSystemUserName(userName, null);

            Contact contact = validateContact(callNumber);

            // This is the same business-unit visibility check as in retrieve mode, failing with
            // CTC006.
            if (contact.getBusinessUnit().getCode() != null &&
                    !pdBusinessUnitPerUserGroup.existsBusinessUnitDefinedForUserGroup(
                            systemUser.getUserGroup().getID(), contact.getBusinessUnit().getCode())) {
                throw new ABSWebServiceException("CTC006");
            }

            // This is stricter than retrieve: a user without full rights may remove only contacts
            // they created, and follow-up, in-progress or closing roles do not count. A contact
            // with no creator can only be removed with full rights.
            if (!systemUser.isContactManagerFullRights() && (contact.getCreatedByUser() == null ||
                    contact.getCreatedByUser().getID() != systemUser.getID())) {
                throw new ABSWebServiceException("CTC010");
            }

            // The removal is committed only if every entry of the request succeeds.
            pdContact.remove(contact.getID());
        }
    }

    /**
     * @param date   - follow up / in progress / closing date
     * @param newDate - contact created date.
     */
    public void validateDate(Date date, Date newDate) throws ABSWebServiceException {
        // compareTo returns a negative value or zero unless date is later, so the check rejects
        // any date equal to or earlier than newDate. Both values carry full milliseconds, so a
        // later time on the same day still passes.
        if (date.compareTo(newDate) < 1) {
            throw new ABSWebServiceException("CTC007");
        }
    }

    /**
     * Cuts the value down to the given length if it is longer.
     */
    public String truncateIfTooLong(String value, int length) {
        // Values at or under the limit are returned unchanged. For example, a 25-character name
        // with length 20 keeps its first 20 characters.
        if (value.length() > length) {
            value = value.substring(0, length);
        }
        return value;
    }
}
