// XML binding for the WearerInventoryModificationChangeRequest element.

package obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerInventoryModificationChangeRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerInventoryModificationChange" })
@XmlRootElement(name = "WearerInventoryModificationChangeRequest")
public class WearerInventoryModificationChangeRequest {

    // Repeated element: each WearerInventoryModificationChange child is read into this list in
    // document order. The field stays null until the getter runs or an element is read.
    @XmlElement(name = "WearerInventoryModificationChange")
    protected List<WearerInventoryModificationChangeType> wearerInventoryModificationChange;

    /**
     * Gets the live list of the WearerInventoryModificationChange elements; changes to the list are changes of this object.
     *
     * @return the WearerInventoryModificationChange elements, never null
     */
    public List<WearerInventoryModificationChangeType> getWearerInventoryModificationChange() {
        // Created on first access because there is no setter; callers add elements through the
        // returned list. An empty list marshals to no elements.
        if (wearerInventoryModificationChange == null) {
            wearerInventoryModificationChange = new ArrayList<>();
        }
        return this.wearerInventoryModificationChange;
    }
}
