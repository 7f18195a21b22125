// XML binding: object factory of the quitwearerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.quitwearerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to create QuitWearerRequest and the Wearer it holds, each starting with
 * every field null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package quitwearerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty QuitWearerRequest
     */
    public QuitWearerRequest createQuitWearerRequest() {
        return new QuitWearerRequest();
    }

    /**
     * @return a new, empty Wearer
     */
    public Wearer createWearer() {
        return new Wearer();
    }
}
