// XML binding for the ContactCategoryListResponse element.

package obvatia.webservice.generated.xmlbindings.contactcategorylistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactCategoryListResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contactCategoryList" })
@XmlRootElement(name = "ContactCategoryListResponse")
public class ContactCategoryListResponse {

    // Each entry becomes one ContactCategoryList element, in list order. A null or empty list
    // writes none.
    @XmlElement(name = "ContactCategoryList")
    protected List<ContactCategoryType> contactCategoryList;

    /**
     * Gets the live list of the ContactCategoryList elements; changes to the list are changes of this object.
     *
     * @return the ContactCategoryList elements, never null
     */
    public List<ContactCategoryType> getContactCategoryList() {
        // The field stays null until first use, which JAXB writes as no elements. Callers fill the
        // list through this getter, since there is no setter.
        if (contactCategoryList == null) {
            contactCategoryList = new ArrayList<>();
        }
        return this.contactCategoryList;
    }
}
