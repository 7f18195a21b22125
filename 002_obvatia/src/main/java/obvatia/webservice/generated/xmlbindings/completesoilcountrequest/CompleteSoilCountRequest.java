// XML binding for the CompleteSoilCountRequest element.

package obvatia.webservice.generated.xmlbindings.completesoilcountrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CompleteSoilCountRequest XML type: the soil count line whose soil count is completed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "soilCountLineID" })
@XmlRootElement(name = "CompleteSoilCountRequest")
public class CompleteSoilCountRequest {

    @XmlElement(name = "SoilCountLineID")
    protected Long soilCountLineID;

    /**
     * @return the SoilCountLineID element, or 0 when it is absent
     */
    public long getSoilCountLineID() {
        // The null check guards the unboxing. A missing SoilCountLineID and one sent as 0 both
        // read as 0, and this class has no way to tell them apart.
        if (soilCountLineID == null) {
            return 0;
        }
        return soilCountLineID;
    }
}
