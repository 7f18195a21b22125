// XML binding: object factory of the flaggarmentsrequest binding classes.

package obvatia.webservice.generated.xmlbindings.flaggarmentsrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers all three classes for a JAXBContext built from this package; Flag and UniqueItem have
 * no root element, so they only appear nested.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package flaggarmentsrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty FlagGarmentsRequest
     */
    public FlagGarmentsRequest createFlagGarmentsRequest() {
        return new FlagGarmentsRequest();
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
