// XML binding: object factory of the unflaggarmentsrequest binding classes.

package obvatia.webservice.generated.xmlbindings.unflaggarmentsrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB builds the binding classes of this package through this registry, so a new binding class
 * here also needs a create method.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package unflaggarmentsrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty UnflagGarmentsRequest
     */
    public UnflagGarmentsRequest createUnflagGarmentsRequest() {
        return new UnflagGarmentsRequest();
    }

    /**
     * @return a new, empty UniqueItem
     */
    public UniqueItem createUniqueItem() {
        return new UniqueItem();
    }

    /**
     * @return a new, empty Flag
     */
    public Flag createFlag() {
        return new Flag();
    }
}
