// XML binding: object factory of the distributionpointrequest binding classes.

package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds DistributionPointRequest and DistributionPointType through these create methods when
 * the context is built from this package name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package distributionpointrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DistributionPointRequest
     */
    public DistributionPointRequest createDistributionPointRequest() {
        return new DistributionPointRequest();
    }

    /**
     * @return a new, empty DistributionPointType
     */
    public DistributionPointType createDistributionPointType() {
        return new DistributionPointType();
    }
}
