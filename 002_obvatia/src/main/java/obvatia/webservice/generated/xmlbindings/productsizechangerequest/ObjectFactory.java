// XML binding: object factory of the productsizechangerequest binding classes.

package obvatia.webservice.generated.xmlbindings.productsizechangerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXBContext built from this package name finds Modification, ProductSizeChange, the request
 * root and WearerEmployment through these create methods.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productsizechangerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty Modification
     */
    public Modification createModification() {
        return new Modification();
    }

    /**
     * @return a new, empty ProductSizeChange
     */
    public ProductSizeChange createProductSizeChange() {
        return new ProductSizeChange();
    }

    /**
     * @return a new, empty ProductSizeChangeRequest
     */
    public ProductSizeChangeRequest createProductSizeChangeRequest() {
        return new ProductSizeChangeRequest();
    }

    /**
     * @return a new, empty WearerEmployment
     */
    public WearerEmployment createWearerEmployment() {
        return new WearerEmployment();
    }
}
