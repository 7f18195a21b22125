// XML binding for the WearerEmployment element.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.workorderrequesttype.WorkOrderRequestType;

/**
 * Java binding of the WearerEmployment XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "sequenceNumber", "wearerInventory", "wearerNumber", "workOrderRequest" })
public class WearerEmployment {

    // Boxed so a missing element can stay null, although the getter hands back a primitive.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "SequenceNumber")
    protected BigInteger sequenceNumber;
    @XmlElement(name = "WearerInventory")
    protected List<WearerInventory> wearerInventory;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;
    @XmlElement(name = "WorkOrderRequest")
    protected WorkOrderRequestType workOrderRequest;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // A missing CustomerNumber comes back as 0. There is no isSet method, so absence cannot be
        // told apart from an explicit 0.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the SequenceNumber element
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Gets the live list of the WearerInventory elements; changes to the list are changes of this object.
     *
     * @return the WearerInventory elements, never null
     */
    public List<WearerInventory> getWearerInventory() {
        // Created on first call and never null; adding to the returned list adds WearerInventory
        // elements to this employment.
        if (wearerInventory == null) {
            wearerInventory = new ArrayList<>();
        }
        return this.wearerInventory;
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
        // As with getCustomerNumber, a missing WearerNumber reads as 0. Here it is a Long, while
        // Wearer in addwearerrequest holds WearerNumber as a BigInteger.
        if (wearerNumber == null) {
            return 0;
        }
        return wearerNumber;
    }

    /**
     * @return the WorkOrderRequest element
     */
    public WorkOrderRequestType getWorkOrderRequest() {
        return workOrderRequest;
    }
}
