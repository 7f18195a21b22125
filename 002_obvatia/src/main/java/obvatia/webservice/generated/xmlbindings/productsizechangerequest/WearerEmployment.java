// XML binding for the WearerEmployment element.

package obvatia.webservice.generated.xmlbindings.productsizechangerequest;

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
@XmlType(name = "", propOrder = { "customerNumber", "productSizeChange", "sequenceNumber", "wearerNumber", "workOrderRequest" })
public class WearerEmployment {

    // The customer and wearer numbers are Long, so an absent element stays null inside the object.
    // Only the getters below turn it into 0.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "ProductSizeChange")
    protected List<ProductSizeChange> productSizeChange;
    @XmlElement(name = "SequenceNumber")
    protected BigInteger sequenceNumber;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;
    // The work order request type is shared from the workorderrequesttype package.
    @XmlElement(name = "WorkOrderRequest")
    protected WorkOrderRequestType workOrderRequest;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent element maps to 0, and no accessor exposes the difference. getWearerNumber
        // behaves the same way.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * Gets the live list of the ProductSizeChange elements; changes to the list are changes of this object.
     *
     * @return the ProductSizeChange elements, never null
     */
    public List<ProductSizeChange> getProductSizeChange() {
        // An empty list means no ProductSizeChange elements arrived. Entries keep their document
        // order.
        if (productSizeChange == null) {
            productSizeChange = new ArrayList<>();
        }
        return this.productSizeChange;
    }

    /**
     * @return the SequenceNumber element
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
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
