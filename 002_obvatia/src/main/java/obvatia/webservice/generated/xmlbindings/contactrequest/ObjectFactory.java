// XML binding: object factory of the contactrequest binding classes.

package obvatia.webservice.generated.xmlbindings.contactrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from the package, so the binding classes
 * reachable from here can be marshalled and unmarshalled. A class left out of it may not be found
 * by package-based lookup.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contactrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactRequest
     */
    public ContactRequest createContactRequest() {
        // Each factory method returns a fresh instance with every field unset. Nothing is shared
        // between calls.
        return new ContactRequest();
    }

    /**
     * @return a new, empty ContactRequest.AddContact
     */
    public ContactRequest.AddContact createContactRequestAddContact() {
        // AddContact and ModifyContact each nest their own ContactClosing, ContactFollowUp,
        // ContactInProgress and ContactPerson classes. These are distinct types and cannot be
        // passed in place of one another.
        return new ContactRequest.AddContact();
    }

    /**
     * @return a new, empty ContactRequest.AddContact.ContactClosing
     */
    public ContactRequest.AddContact.ContactClosing createContactRequestAddContactContactClosing() {
        return new ContactRequest.AddContact.ContactClosing();
    }

    /**
     * @return a new, empty ContactRequest.AddContact.ContactCreation
     */
    public ContactRequest.AddContact.ContactCreation createContactRequestAddContactContactCreation() {
        return new ContactRequest.AddContact.ContactCreation();
    }

    /**
     * @return a new, empty ContactRequest.AddContact.ContactFollowUp
     */
    public ContactRequest.AddContact.ContactFollowUp createContactRequestAddContactContactFollowUp() {
        return new ContactRequest.AddContact.ContactFollowUp();
    }

    /**
     * @return a new, empty ContactRequest.AddContact.ContactInProgress
     */
    public ContactRequest.AddContact.ContactInProgress createContactRequestAddContactContactInProgress() {
        return new ContactRequest.AddContact.ContactInProgress();
    }

    /**
     * @return a new, empty ContactRequest.AddContact.ContactPerson
     */
    public ContactRequest.AddContact.ContactPerson createContactRequestAddContactContactPerson() {
        return new ContactRequest.AddContact.ContactPerson();
    }

    /**
     * @return a new, empty ContactRequest.ModifyContact
     */
    public ContactRequest.ModifyContact createContactRequestModifyContact() {
        return new ContactRequest.ModifyContact();
    }

    /**
     * @return a new, empty ContactRequest.ModifyContact.ContactClosing
     */
    public ContactRequest.ModifyContact.ContactClosing createContactRequestModifyContactContactClosing() {
        return new ContactRequest.ModifyContact.ContactClosing();
    }

    /**
     * @return a new, empty ContactRequest.ModifyContact.ContactFollowUp
     */
    public ContactRequest.ModifyContact.ContactFollowUp createContactRequestModifyContactContactFollowUp() {
        return new ContactRequest.ModifyContact.ContactFollowUp();
    }

    /**
     * @return a new, empty ContactRequest.ModifyContact.ContactInProgress
     */
    public ContactRequest.ModifyContact.ContactInProgress createContactRequestModifyContactContactInProgress() {
        return new ContactRequest.ModifyContact.ContactInProgress();
    }

    /**
     * @return a new, empty ContactRequest.ModifyContact.ContactPerson
     */
    public ContactRequest.ModifyContact.ContactPerson createContactRequestModifyContactContactPerson() {
        return new ContactRequest.ModifyContact.ContactPerson();
    }

    /**
     * @return a new, empty ContactRequest.RetrieveContact
     */
    public ContactRequest.RetrieveContact createContactRequestRetrieveContact() {
        return new ContactRequest.RetrieveContact();
    }
}
