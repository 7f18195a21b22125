// XML binding for the WorkOrderRequestType element.

package obvatia.webservice.generated.xmlbindings.workorderrequesttype;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the WorkOrderRequestType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "allowPhasedDelivery", "customerOwned", "dateNeeded", "deliverFrom", "reasonCode", "referenceNumber", "remark" })
@XmlRootElement(name = "WorkOrderRequestType")
public class WorkOrderRequestType {

    // propOrder fixes the marshalled element order, so reordering it changes the output XML. All
    // fields stay null when their element is absent, and the getters pass that null on.
    // isAllowPhasedDelivery and isCustomerOwned return Boolean, so using them directly as a
    // condition throws when the element is missing.
    @XmlElement(name = "AllowPhasedDelivery")
    protected Boolean allowPhasedDelivery;
    @XmlElement(name = "CustomerOwned")
    protected Boolean customerOwned;
    @XmlElement(name = "DateNeeded")
    protected DateTimeStamp dateNeeded;
    @XmlElement(name = "DeliverFrom")
    protected BigInteger deliverFrom;
    @XmlElement(name = "ReasonCode")
    protected String reasonCode;
    @XmlElement(name = "ReferenceNumber")
    protected String referenceNumber;
    @XmlElement(name = "Remark")
    protected String remark;

    /**
     * @return the AllowPhasedDelivery element
     */
    public Boolean isAllowPhasedDelivery() {
        return allowPhasedDelivery;
    }

    /**
     * @return the CustomerOwned element
     */
    public Boolean isCustomerOwned() {
        return customerOwned;
    }

    /**
     * @return the DateNeeded element
     */
    public DateTimeStamp getDateNeeded() {
        return dateNeeded;
    }

    /**
     * @return the DeliverFrom element
     */
    public BigInteger getDeliverFrom() {
        return deliverFrom;
    }

    /**
     * @return the ReasonCode element
     */
    public String getReasonCode() {
        return reasonCode;
    }

    /**
     * @return the ReferenceNumber element
     */
    public String getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return true if the AllowPhasedDelivery element is present
     */
    public boolean isSetAllowPhasedDelivery() {
        // Presence checks exist only for AllowPhasedDelivery and DeliverFrom; for the other fields
        // compare the getter result with null.
        return (this.allowPhasedDelivery != null);
    }

    /**
     * @return true if the DeliverFrom element is present
     */
    public boolean isSetDeliverFrom() {
        return (this.deliverFrom != null);
    }
}
