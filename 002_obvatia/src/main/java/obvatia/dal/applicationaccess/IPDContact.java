/*
 * Declares persistence for Contact over IPersistenceDelegate<Contact>, adding counters,
 * cancel-stop and reassign updates, lookups by ticket, system user or business unit, and a DTO
 * query over a list of IDs. Every added method throws ServerArchipelException.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ReassignContacts;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDContact extends IPersistenceDelegate<Contact> {

    ArrayList<Integer> getCountersPendingContacts() throws ServerArchipelException;

    @Override
    ArrayList dynamicGetCollection(SelectionCriteria crit) throws ServerArchipelException;

    /**
     * Overloaded: this one takes a single operation ID, the one below a raw ArrayList of contact
     * IDs.
     */
    void updateContactForCancelStop(long operationId) throws ServerArchipelException;
    
    void updateContactForCancelStop(ArrayList contactIDs) throws ServerArchipelException;

    /**
     * Seven boolean edit-mode flags follow the IDs in fixed order: category, cause, resolution,
     * status, description, priority, assigned-to. Because they are positional, swapping two still
     * compiles.
     */
    void updateContactsForReassign(ReassignContacts reasignContacts, long originalSystemUserId, long callNumber, long plantId, long businessUnitId, boolean isCategoryEditMode, boolean isCauseEditMode, 
            boolean isResolutionEditMode, boolean isStatusEditMode, boolean isDescriptionEditMode, boolean isPriorityEditMode, boolean isAssignedToEditMode) throws ServerArchipelException;

    boolean hasSystemUserConnectedContacts(long personId) throws ServerArchipelException;

    ArrayList<Contact> getContactForCallNumberAndSystemUser(long systemUserId, long ticketId, boolean added) throws ServerArchipelException;

    Contact getContactForCallNumberAndBusinessUnit(long ticketId, long businessUnitId) throws ServerArchipelException;

    void updateContactForReplacedPerson(long pendingContactId, long newContactid) throws ServerArchipelException;

    List<ContactDTO> getContactsForRA(List<Long> contactIds) throws ServerArchipelException;
    
    /**
     * Creates a contact for the given business unit, work order, customer and system user.
     */
    void createWoOOSContact(long buID, long woID, long custID, long systemUserID) throws ServerArchipelException;
}
