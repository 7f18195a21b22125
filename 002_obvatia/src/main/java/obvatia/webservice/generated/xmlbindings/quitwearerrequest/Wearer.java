// XML binding for the Wearer element.

package obvatia.webservice.generated.xmlbindings.quitwearerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the Wearer XML type: the wearer to quit, its inactive date, and whether its open work orders are cancelled and its lockers released.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cancelWorkOrders", "customerNumber", "dateInactive", "releaseLockers", "wearerNumber" })
public class Wearer {

    @XmlElement(name = "CancelWorkOrders")
    protected Boolean cancelWorkOrders;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "ReleaseLockers")
    protected Boolean releaseLockers;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;

    /**
     * @return the CancelWorkOrders element
     */
    public Boolean isCancelWorkOrders() {
        // Returns the boxed value, null when the element is absent; check isSetCancelWorkOrders
        // before unboxing to avoid a NullPointerException.
        return cancelWorkOrders;
    }

    /**
     * @return true if the CancelWorkOrders element is present
     */
    public boolean isSetCancelWorkOrders() {
        return (this.cancelWorkOrders != null);
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber reads as 0, and there is no isSet method for it, so 0 and
        // missing cannot be told apart.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the ReleaseLockers element
     */
    public Boolean isReleaseLockers() {
        // Null when ReleaseLockers is absent; isSetReleaseLockers tells the two cases apart.
        return releaseLockers;
    }

    /**
     * @return true if the ReleaseLockers element is present
     */
    public boolean isSetReleaseLockers() {
        return (this.releaseLockers != null);
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
        // As with the customer number, a missing WearerNumber reads as 0.
        if (wearerNumber == null) {
            return 0;
        }
        return wearerNumber;
    }
}
