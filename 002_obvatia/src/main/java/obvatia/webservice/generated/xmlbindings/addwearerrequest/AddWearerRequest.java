// XML binding for the AddWearerRequest element.

package obvatia.webservice.generated.xmlbindings.addwearerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddWearerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearer" })
@XmlRootElement(name = "AddWearerRequest")
public class AddWearerRequest {

    // Null when the request has no Wearer element; check before descending into employments and
    // inventory.
    @XmlElement(name = "Wearer")
    protected Wearer wearer;

    /**
     * @return the Wearer element
     */
    public Wearer getWearer() {
        return wearer;
    }
}
