// XML binding for the Flag element.

package obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Flag XML type: the flag to remove from a garment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "flagCode" })
public class Flag {

    @XmlElement(name = "FlagCode")
    protected String flagCode;

    /**
     * @return the FlagCode element
     */
    public String getFlagCode() {
        // Null when the FlagCode element is absent. The class has no setter, so the value is set
        // by field access during unmarshalling.
        return flagCode;
    }
}
