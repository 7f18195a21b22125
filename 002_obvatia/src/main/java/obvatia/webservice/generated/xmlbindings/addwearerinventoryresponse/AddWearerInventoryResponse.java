// XML binding for the AddWearerInventoryResponse element.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddWearerInventoryResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerInventoryID", "workOrder" })
@XmlRootElement(name = "AddWearerInventoryResponse")
public class AddWearerInventoryResponse {

    // Only the list is exposed. Callers add IDs to the returned list, and an empty list writes no
    // WearerInventoryID element.
    @XmlElement(name = "WearerInventoryID")
    protected List<Long> wearerInventoryID;
    @XmlElement(name = "WorkOrder")
    protected WorkOrder workOrder;

    /**
     * Gets the live list of the WearerInventoryID elements; changes to the list are changes of this object.
     *
     * @return the WearerInventoryID elements, never null
     */
    public List<Long> getWearerInventoryID() {
        // Lazy creation keeps the result non-null even on an object made through ObjectFactory.
        if (wearerInventoryID == null) {
            wearerInventoryID = new ArrayList<>();
        }
        return this.wearerInventoryID;
    }

    /**
     * @param value the WorkOrder element
     */
    public void setWorkOrder(WorkOrder value) {
        // There is no getter. Passing null leaves the WorkOrder element out of the output.
        this.workOrder = value;
    }
}
