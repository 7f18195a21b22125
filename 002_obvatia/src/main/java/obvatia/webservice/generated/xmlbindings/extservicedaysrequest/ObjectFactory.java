// XML binding: object factory of the extservicedaysrequest binding classes.

package obvatia.webservice.generated.xmlbindings.extservicedaysrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a JAXBContext built from this package name find its classes; each create method registers
 * one type.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package extservicedaysrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ExtServiceDaysRequest
     */
    public ExtServiceDaysRequest createExtServiceDaysRequest() {
        return new ExtServiceDaysRequest();
    }

    /**
     * @return a new, empty ExtServiceDaysType
     */
    public ExtServiceDaysType createExtServiceDaysType() {
        return new ExtServiceDaysType();
    }
}
