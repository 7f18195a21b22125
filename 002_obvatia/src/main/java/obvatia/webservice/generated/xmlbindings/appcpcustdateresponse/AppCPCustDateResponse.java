// XML binding for the AppCPCustDateResponse element.

package obvatia.webservice.generated.xmlbindings.appcpcustdateresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPCustDateResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dl" })
@XmlRootElement(name = "AppCPCustDateResponse")
public class AppCPCustDateResponse {

    // CustType and AppCPOrderResponse also import DeliveryDateType, so changing it alters all
    // three responses.
    @XmlElement(name = "DL")
    protected List<DeliveryDateType> dl;

    /**
     * Gets the live list of the DL elements; changes to the list are changes of this object.
     *
     * @return the DL elements, never null
     */
    public List<DeliveryDateType> getDL() {
        // Created on first call. Callers fill DL through this live list, since no setter exists.
        if (dl == null) {
            dl = new ArrayList<>();
        }
        return this.dl;
    }
}
