// XML binding: object factory of the pdaroutedatausdownloadresponse binding classes.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; each create method names one
 * class it may instantiate.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pdaroutedatausdownloadresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PDARouteDataUSDownloadResponse
     */
    public PDARouteDataUSDownloadResponse createPDARouteDataUSDownloadResponse() {
        return new PDARouteDataUSDownloadResponse();
    }
}
