// XML binding for the ContactPersonFunctionListResponse element.

package obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactPersonFunctionListResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contactPersonFunctionList" })
@XmlRootElement(name = "ContactPersonFunctionListResponse")
public class ContactPersonFunctionListResponse {

    // Each entry is written as one ContactPersonFunctionList element, keeping list order. A null
    // or empty list writes none.
    @XmlElement(name = "ContactPersonFunctionList")
    protected List<ContactPersonFunctionType> contactPersonFunctionList;

    /**
     * Gets the live list of the ContactPersonFunctionList elements; changes to the list are changes of this object.
     *
     * @return the ContactPersonFunctionList elements, never null
     */
    public List<ContactPersonFunctionType> getContactPersonFunctionList() {
        // The list is created on demand, so the getter never returns null. Since there is no
        // setter, callers add entries to this live list.
        if (contactPersonFunctionList == null) {
            contactPersonFunctionList = new ArrayList<>();
        }
        return this.contactPersonFunctionList;
    }
}
