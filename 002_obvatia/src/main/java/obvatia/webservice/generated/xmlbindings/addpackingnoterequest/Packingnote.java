// XML binding for the Packingnote element.

package obvatia.webservice.generated.xmlbindings.addpackingnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Packingnote XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveryPointCode", "remark" })
public class Packingnote {

    // Both elements are optional text. A missing DeliveryPointCode makes its getter return null,
    // while an empty element gives an empty string.
    @XmlElement(name = "DeliveryPointCode")
    protected String deliveryPointCode;
    @XmlElement(name = "Remark")
    protected String remark;

    /**
     * @return the DeliveryPointCode element
     */
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }
}
