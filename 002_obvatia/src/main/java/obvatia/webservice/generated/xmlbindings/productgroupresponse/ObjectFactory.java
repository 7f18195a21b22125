// XML binding: object factory of the productgroupresponse binding classes.

package obvatia.webservice.generated.xmlbindings.productgroupresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this registry when a JAXBContext is created from the package name. Each create
 * method returns a new instance with every field null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productgroupresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductGroupResponse
     */
    public ProductGroupResponse createProductGroupResponse() {
        return new ProductGroupResponse();
    }

    /**
     * @return a new, empty ProductGroupType
     */
    public ProductGroupType createProductGroupType() {
        return new ProductGroupType();
    }
}
