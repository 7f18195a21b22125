// XML binding: object factory of the cplstandarddeliveryrequest binding classes.

package obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to find the classes of this package. Each method returns a new, empty
 * object.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package cplstandarddeliveryrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CPLStandardDeliveryRequest
     */
    public CPLStandardDeliveryRequest createCPLStandardDeliveryRequest() {
        return new CPLStandardDeliveryRequest();
    }

    /**
     * @return a new, empty StandardDeliveryType
     */
    public StandardDeliveryType createStandardDeliveryType() {
        return new StandardDeliveryType();
    }
}
