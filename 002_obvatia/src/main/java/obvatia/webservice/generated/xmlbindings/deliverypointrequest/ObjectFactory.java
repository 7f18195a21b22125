// XML binding: object factory of the deliverypointrequest binding classes.

package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers BusinessHoursType alongside the root, so a context built from this package binds the
 * nested business hours of each delivery point.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package deliverypointrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty BusinessHoursType
     */
    public BusinessHoursType createBusinessHoursType() {
        return new BusinessHoursType();
    }

    /**
     * @return a new, empty DeliveryPointRequest
     */
    public DeliveryPointRequest createDeliveryPointRequest() {
        return new DeliveryPointRequest();
    }

    /**
     * @return a new, empty DeliveryPointType
     */
    public DeliveryPointType createDeliveryPointType() {
        return new DeliveryPointType();
    }
}
