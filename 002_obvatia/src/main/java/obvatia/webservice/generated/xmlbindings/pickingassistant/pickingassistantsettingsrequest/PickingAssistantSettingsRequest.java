// XML binding for the PickingAssistantSettingsRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantSettingsRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pdaCode", "plantCode" })
@XmlRootElement(name = "PickingAssistantSettingsRequest")
public class PickingAssistantSettingsRequest {

    // Both codes are returned as read, null when the element is absent. No default is applied.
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
