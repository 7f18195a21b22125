// XML binding for the DistributionPointIDType element.

package obvatia.webservice.generated.xmlbindings.distributionpointresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointType;

/**
 * Java binding of the DistributionPointIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "distributionPoint", "distributionPointID" })
public class DistributionPointIDType {

    // This reuses the request package's DistributionPointType, so the response carries the same
    // element layout. propOrder writes it before DistributionPointID.
    @XmlElement(name = "DistributionPoint")
    protected DistributionPointType distributionPoint;
    @XmlElement(name = "DistributionPointID")
    protected Long distributionPointID;

    /**
     * @param value the DistributionPoint element
     */
    public void setDistributionPoint(DistributionPointType value) {
        this.distributionPoint = value;
    }

    /**
     * @param value the DistributionPointID element
     */
    public void setDistributionPointID(long value) {
        // The value is autoboxed into the Long field. Until this is called, the field is null and
        // no DistributionPointID element is written.
        this.distributionPointID = value;
    }
}
