// XML binding: object factory of the completesoilcountrequest binding classes.

package obvatia.webservice.generated.xmlbindings.completesoilcountrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB uses for the package. The object it creates starts with
 * SoilCountLineID unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package completesoilcountrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CompleteSoilCountRequest
     */
    public CompleteSoilCountRequest createCompleteSoilCountRequest() {
        return new CompleteSoilCountRequest();
    }
}
