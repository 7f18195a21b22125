// XML binding for the ContactResponse element.

package obvatia.webservice.generated.xmlbindings.contactresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contactCallList", "contactList" })
@XmlRootElement(name = "ContactResponse")
public class ContactResponse {

    // Each list entry is written as its own ContactCallList element, in list order, with no
    // wrapping element. A null or empty list writes none.
    @XmlElement(name = "ContactCallList")
    protected List<ContactCallType> contactCallList;
    @XmlElement(name = "ContactList")
    protected List<ContactType> contactList;

    /**
     * Gets the live list of the ContactCallList elements; changes to the list are changes of this object.
     *
     * @return the ContactCallList elements, never null
     */
    public List<ContactCallType> getContactCallList() {
        // The list is created on first access because there is no setter. Callers fill the object
        // by adding to the returned list.
        if (contactCallList == null) {
            contactCallList = new ArrayList<>();
        }
        return this.contactCallList;
    }

    /**
     * Gets the live list of the ContactList elements; changes to the list are changes of this object.
     *
     * @return the ContactList elements, never null
     */
    public List<ContactType> getContactList() {
        if (contactList == null) {
            contactList = new ArrayList<>();
        }
        return this.contactList;
    }
}
