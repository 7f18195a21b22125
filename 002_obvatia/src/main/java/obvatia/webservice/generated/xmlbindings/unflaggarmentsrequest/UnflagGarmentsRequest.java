// XML binding for the UnflagGarmentsRequest element.

package obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UnflagGarmentsRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uniqueItem" })
@XmlRootElement(name = "UnflagGarmentsRequest")
public class UnflagGarmentsRequest {

    // Stays null when no UniqueItem element is sent; getUniqueItem turns that into an empty list,
    // so read it through the getter rather than the field.
    @XmlElement(name = "UniqueItem")
    protected List<UniqueItem> uniqueItem;

    /**
     * Gets the live list of the UniqueItem elements; changes to the list are changes of this object.
     *
     * @return the UniqueItem elements, never null
     */
    public List<UniqueItem> getUniqueItem() {
        if (uniqueItem == null) {
            uniqueItem = new ArrayList<>();
        }
        return this.uniqueItem;
    }
}
