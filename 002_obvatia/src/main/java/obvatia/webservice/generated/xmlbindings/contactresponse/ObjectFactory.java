// XML binding: object factory of the contactresponse binding classes.

package obvatia.webservice.generated.xmlbindings.contactresponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Besides creating beans, this registry declares the three element wrappers that ContactType's
 * XmlElementRef fields refer to. Without these declarations JAXB cannot build a context for
 * ContactType.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * These names have an empty namespace and must equal the names in the matching XmlElementDecl
     * and in ContactType's XmlElementRef fields. A mismatch leaves the reference unresolved.
     */
    private static final QName _ContactTypeContactInProgress_QNAME = new QName("", "ContactInProgress");
    private static final QName _ContactTypeContactFollowUp_QNAME = new QName("", "ContactFollowUp");
    private static final QName _ContactTypeContactClosing_QNAME = new QName("", "ContactClosing");


    /**
     * Creates the factory for the classes of package contactresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactCallType
     */
    public ContactCallType createContactCallType() {
        return new ContactCallType();
    }

    /**
     * @return a new, empty ContactResponse
     */
    public ContactResponse createContactResponse() {
        return new ContactResponse();
    }

    /**
     * @return a new, empty ContactType
     */
    public ContactType createContactType() {
        return new ContactType();
    }

    /**
     * @return a new, empty ContactType.ContactClosing
     */
    public ContactType.ContactClosing createContactTypeContactClosing() {
        // The no-argument overload creates the bean itself. The one-argument overload of the same
        // name wraps a bean as an element.
        return new ContactType.ContactClosing();
    }

    /**
     * @return a new, empty ContactType.ContactCreation
     */
    public ContactType.ContactCreation createContactTypeContactCreation() {
        return new ContactType.ContactCreation();
    }

    /**
     * @return a new, empty ContactType.ContactFollowUp
     */
    public ContactType.ContactFollowUp createContactTypeContactFollowUp() {
        return new ContactType.ContactFollowUp();
    }

    /**
     * @return a new, empty ContactType.ContactInProgress
     */
    public ContactType.ContactInProgress createContactTypeContactInProgress() {
        return new ContactType.ContactInProgress();
    }

    /**
     * @return a new, empty ContactType.ContactPerson
     */
    public ContactType.ContactPerson createContactTypeContactPerson() {
        return new ContactType.ContactPerson();
    }

    /**
     * @param value the content of the ContactClosing element
     * @return the ContactClosing element inside ContactType, holding value
     */
    @XmlElementDecl(namespace = "", name = "ContactClosing", scope = ContactType.class)
    public JAXBElement<ContactType.ContactClosing> createContactTypeContactClosing(ContactType.ContactClosing value) {
        // The scope limits this declaration to ContactClosing inside ContactType, so the same
        // local name elsewhere is not bound by it. A null value gives an element written as nil
        // rather than an absent element.
        return new JAXBElement<>(_ContactTypeContactClosing_QNAME, ContactType.ContactClosing.class, ContactType.class, value);
    }

    /**
     * @param value the content of the ContactFollowUp element
     * @return the ContactFollowUp element inside ContactType, holding value
     */
    @XmlElementDecl(namespace = "", name = "ContactFollowUp", scope = ContactType.class)
    public JAXBElement<ContactType.ContactFollowUp> createContactTypeContactFollowUp(ContactType.ContactFollowUp value) {
        return new JAXBElement<>(_ContactTypeContactFollowUp_QNAME, ContactType.ContactFollowUp.class, ContactType.class, value);
    }

    /**
     * @param value the content of the ContactInProgress element
     * @return the ContactInProgress element inside ContactType, holding value
     */
    @XmlElementDecl(namespace = "", name = "ContactInProgress", scope = ContactType.class)
    public JAXBElement<ContactType.ContactInProgress> createContactTypeContactInProgress(ContactType.ContactInProgress value) {
        return new JAXBElement<>(_ContactTypeContactInProgress_QNAME, ContactType.ContactInProgress.class, ContactType.class, value);
    }
}
