// XML binding: object factory of the nonbusinessdayrequest binding classes.

package obvatia.webservice.generated.xmlbindings.nonbusinessdayrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds NonBusinessDayRequest as a root element through this registry when binding by package
 * name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package nonbusinessdayrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty NonBusinessDayRequest
     */
    public NonBusinessDayRequest createNonBusinessDayRequest() {
        return new NonBusinessDayRequest();
    }
}
