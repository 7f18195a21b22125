// XML binding for the PackingAssistantSettingsRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantsettingsrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantSettingsRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pdaCode", "plantCode" })
@XmlRootElement(name = "PackingAssistantSettingsRequest")
public class PackingAssistantSettingsRequest {

    // Both codes are strings with no presence check. A getter that returns null means the element
    // was absent.
    @XmlElement(name = "PDACode")
    protected String pdaCode;
    @XmlElement(name = "PlantCode")
    protected String plantCode;

    /**
     * @return the PDACode element
     */
    public String getPDACode() {
        return pdaCode;
    }

    /**
     * @return the PlantCode element
     */
    public String getPlantCode() {
        return plantCode;
    }
}
