// XML binding: object factory of the pdaroutedatausdownloadrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Along with the outer request, the nested PDARouteDataUSDownload class needs its own factory
 * method for JAXB to bind it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pdaroutedatausdownloadrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PDARouteDataUSDownloadRequest
     */
    public PDARouteDataUSDownloadRequest createPDARouteDataUSDownloadRequest() {
        return new PDARouteDataUSDownloadRequest();
    }

    /**
     * @return a new, empty PDARouteDataUSDownloadRequest.PDARouteDataUSDownload
     */
    public PDARouteDataUSDownloadRequest.PDARouteDataUSDownload createPDARouteDataUSDownloadRequestPDARouteDataUSDownload() {
        return new PDARouteDataUSDownloadRequest.PDARouteDataUSDownload();
    }
}
