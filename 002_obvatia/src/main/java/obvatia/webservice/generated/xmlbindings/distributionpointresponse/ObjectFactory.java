// XML binding: object factory of the distributionpointresponse binding classes.

package obvatia.webservice.generated.xmlbindings.distributionpointresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB scans for this package. Each create method returns a new instance
 * whose fields are all null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package distributionpointresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DistributionPointIDType
     */
    public DistributionPointIDType createDistributionPointIDType() {
        return new DistributionPointIDType();
    }

    /**
     * @return a new, empty DistributionPointResponse
     */
    public DistributionPointResponse createDistributionPointResponse() {
        return new DistributionPointResponse();
    }
}
