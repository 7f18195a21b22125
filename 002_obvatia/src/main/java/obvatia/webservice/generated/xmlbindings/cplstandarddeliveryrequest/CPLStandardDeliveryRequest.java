// XML binding for the CPLStandardDeliveryRequest element.

package obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CPLStandardDeliveryRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDelivery" })
@XmlRootElement(name = "CPLStandardDeliveryRequest")
public class CPLStandardDeliveryRequest {

    // A null list and an empty list both marshal to no StandardDelivery element.
    @XmlElement(name = "StandardDelivery")
    protected List<StandardDeliveryType> standardDelivery;

    /**
     * Gets the live list of the StandardDelivery elements; changes to the list are changes of this object.
     *
     * @return the StandardDelivery elements, never null
     */
    public List<StandardDeliveryType> getStandardDelivery() {
        // Created on first call so callers can add to the list directly; there is no setter.
        if (standardDelivery == null) {
            standardDelivery = new ArrayList<>();
        }
        return this.standardDelivery;
    }
}
