// XML binding for the QuitWearerRequest element.

package obvatia.webservice.generated.xmlbindings.quitwearerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the QuitWearerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearer" })
@XmlRootElement(name = "QuitWearerRequest")
public class QuitWearerRequest {

    @XmlElement(name = "Wearer")
    protected Wearer wearer;

    /**
     * @return the Wearer element
     */
    public Wearer getWearer() {
        // Null when the request carries no Wearer element; check before reading the wearer's
        // fields.
        return wearer;
    }
}
