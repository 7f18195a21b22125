// XML binding: object factory of the pdaroutedatausuploadrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; each create method names one
 * class it may instantiate.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pdaroutedatausuploadrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PDARouteDataUSUploadRequest
     */
    public PDARouteDataUSUploadRequest createPDARouteDataUSUploadRequest() {
        return new PDARouteDataUSUploadRequest();
    }

    /**
     * @return a new, empty PDARouteDataUSUploadRequest.PDARouteDataUSUpload
     */
    public PDARouteDataUSUploadRequest.PDARouteDataUSUpload createPDARouteDataUSUploadRequestPDARouteDataUSUpload() {
        // The upload element is a static nested class, so it can be created on its own, without a
        // request instance.
        return new PDARouteDataUSUploadRequest.PDARouteDataUSUpload();
    }
}
