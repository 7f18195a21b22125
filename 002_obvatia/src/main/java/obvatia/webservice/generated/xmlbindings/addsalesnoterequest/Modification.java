// XML binding for the Modification element.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Modification XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modificationCode", "modificationGroupCode" })
public class Modification {

    // Both codes are optional text, and each getter returns null when its element is missing.
    // Nothing here checks that the two codes belong together.
    @XmlElement(name = "ModificationCode")
    protected String modificationCode;
    @XmlElement(name = "ModificationGroupCode")
    protected String modificationGroupCode;

    /**
     * @return the ModificationCode element
     */
    public String getModificationCode() {
        return modificationCode;
    }

    /**
     * @return the ModificationGroupCode element
     */
    public String getModificationGroupCode() {
        return modificationGroupCode;
    }
}
