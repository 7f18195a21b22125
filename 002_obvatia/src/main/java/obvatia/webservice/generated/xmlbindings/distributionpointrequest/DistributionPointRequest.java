// XML binding for the DistributionPointRequest element.

package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DistributionPointRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "distributionPoint" })
@XmlRootElement(name = "DistributionPointRequest")
public class DistributionPointRequest {

    // Each DistributionPoint element in the document becomes one list entry, in document order.
    @XmlElement(name = "DistributionPoint")
    protected List<DistributionPointType> distributionPoint;

    /**
     * Gets the live list of the DistributionPoint elements; changes to the list are changes of this object.
     *
     * @return the DistributionPoint elements, never null
     */
    public List<DistributionPointType> getDistributionPoint() {
        // Lazy creation means the getter never returns null. Entries added to the returned list
        // are marshalled with this object.
        if (distributionPoint == null) {
            distributionPoint = new ArrayList<>();
        }
        return this.distributionPoint;
    }
}
