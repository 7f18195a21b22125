// XML binding for the WearerEmployment element.

package obvatia.webservice.generated.xmlbindings.addwearerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerEmployment XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmploymentID", "wearerInventoryID", "workOrderID", "workOrderNumber" })
public class WearerEmployment {

    // With no root element annotation, this type is only written as a child of AddWearerResponse.
    // Its Long fields stay null and are omitted until set.
    @XmlElement(name = "WearerEmploymentID")
    protected Long wearerEmploymentID;
    @XmlElement(name = "WearerInventoryID")
    protected List<Long> wearerInventoryID;
    @XmlElement(name = "WorkOrderID")
    protected Long workOrderID;
    @XmlElement(name = "WorkOrderNumber")
    protected Long workOrderNumber;

    /**
     * @param value the WearerEmploymentID element
     */
    public void setWearerEmploymentID(long value) {
        this.wearerEmploymentID = value;
    }

    /**
     * Gets the live list of the WearerInventoryID elements; changes to the list are changes of this object.
     *
     * @return the WearerInventoryID elements, never null
     */
    public List<Long> getWearerInventoryID() {
        // WearerInventoryID repeats: each Long in this list becomes one element, in list order,
        // and an empty list writes none.
        if (wearerInventoryID == null) {
            wearerInventoryID = new ArrayList<>();
        }
        return this.wearerInventoryID;
    }

    /**
     * @param value the WorkOrderID element
     */
    public void setWorkOrderID(long value) {
        this.workOrderID = value;
    }

    /**
     * @param value the WorkOrderNumber element
     */
    public void setWorkOrderNumber(long value) {
        this.workOrderNumber = value;
    }
}
