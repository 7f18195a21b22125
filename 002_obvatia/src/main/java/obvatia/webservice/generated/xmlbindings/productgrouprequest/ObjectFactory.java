// XML binding: object factory of the productgrouprequest binding classes.

package obvatia.webservice.generated.xmlbindings.productgrouprequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The context finds both bound classes of this package through these create methods.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productgrouprequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductGroupRequest
     */
    public ProductGroupRequest createProductGroupRequest() {
        return new ProductGroupRequest();
    }

    /**
     * @return a new, empty ProductGroupType
     */
    public ProductGroupType createProductGroupType() {
        return new ProductGroupType();
    }
}
