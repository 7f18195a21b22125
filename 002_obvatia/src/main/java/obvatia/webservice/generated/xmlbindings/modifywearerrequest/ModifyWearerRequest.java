// XML binding for the ModifyWearerRequest element.

package obvatia.webservice.generated.xmlbindings.modifywearerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ModifyWearerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearer" })
@XmlRootElement(name = "ModifyWearerRequest")
public class ModifyWearerRequest {

    // Binds this package's Wearer. Null when the Wearer element is absent, so callers check it
    // before reading its fields.
    @XmlElement(name = "Wearer")
    protected Wearer wearer;

    /**
     * @return the Wearer element
     */
    public Wearer getWearer() {
        return wearer;
    }
}
