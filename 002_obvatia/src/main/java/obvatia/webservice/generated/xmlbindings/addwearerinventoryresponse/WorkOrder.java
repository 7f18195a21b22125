// XML binding for the WorkOrder element.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WorkOrder XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workOrderID", "workOrderNumber" })
public class WorkOrder {

    // The setters take primitives, so a value once set cannot be cleared back to null and is
    // always written out.
    @XmlElement(name = "WorkOrderID")
    protected Long workOrderID;
    @XmlElement(name = "WorkOrderNumber")
    protected Long workOrderNumber;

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
