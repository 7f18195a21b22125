// XML binding for the LockerType element.

package obvatia.webservice.generated.xmlbindings.addlockerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the LockerType XML type: a locker of a customer, named by bank and locker code within its delivery point.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "bank", "customerNumber", "deliveryPoint", "locker", "remark" })
public class LockerType {

    @XmlElement(name = "Bank")
    protected String bank;
    // Long rather than long, so a missing CustomerNumber stays null instead of becoming 0.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DeliveryPoint")
    protected String deliveryPoint;
    // Locker is text, so a code such as 007 keeps its leading zeros.
    @XmlElement(name = "Locker")
    protected String locker;
    @XmlElement(name = "Remark")
    protected String remark;

    /**
     * @return the Bank element
     */
    public String getBank() {
        return bank;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent element and an explicit 0 both give 0, so a caller cannot tell them apart
        // through this getter.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DeliveryPoint element
     */
    public String getDeliveryPoint() {
        return deliveryPoint;
    }

    /**
     * @return the Locker element
     */
    public String getLocker() {
        return locker;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }
}
