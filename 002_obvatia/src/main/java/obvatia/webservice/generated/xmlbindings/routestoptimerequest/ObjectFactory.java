// XML binding: object factory of the routestoptimerequest binding classes.

package obvatia.webservice.generated.xmlbindings.routestoptimerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXBContext built from this package name finds the package's classes through the create
 * methods of this registry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package routestoptimerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty RouteStopTimeRequest
     */
    public RouteStopTimeRequest createRouteStopTimeRequest() {
        return new RouteStopTimeRequest();
    }
}
