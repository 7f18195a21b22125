// XML binding for the DistributionPointResponse element.

package obvatia.webservice.generated.xmlbindings.distributionpointresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DistributionPointResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "distributionPointID" })
@XmlRootElement(name = "DistributionPointResponse")
public class DistributionPointResponse {

    // There is one entry per DistributionPointID element, in document order. Under field access
    // JAXB fills the field directly.
    @XmlElement(name = "DistributionPointID")
    protected List<DistributionPointIDType> distributionPointID;

    /**
     * Gets the live list of the DistributionPointID elements; changes to the list are changes of this object.
     *
     * @return the DistributionPointID elements, never null
     */
    public List<DistributionPointIDType> getDistributionPointID() {
        // This never returns null. The list is live, so entries added or removed change what is
        // marshalled.
        if (distributionPointID == null) {
            distributionPointID = new ArrayList<>();
        }
        return this.distributionPointID;
    }
}
