// XML binding for the PDARouteDataUSDownloadRequest element.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PDARouteDataUSDownloadRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pdaRouteDataUSDownload" })
@XmlRootElement(name = "PDARouteDataUSDownloadRequest")
public class PDARouteDataUSDownloadRequest {

    // With field access, JAXB sets this field directly when unmarshalling and no setter exists, so
    // it stays null unless the request carried the element.
    @XmlElement(name = "PDARouteDataUSDownload")
    protected PDARouteDataUSDownloadRequest.PDARouteDataUSDownload pdaRouteDataUSDownload;

    /**
     * @return the PDARouteDataUSDownload element
     */
    public PDARouteDataUSDownloadRequest.PDARouteDataUSDownload getPDARouteDataUSDownload() {
        // Returns null, not an empty object, when the element is absent, so callers must check
        // before reading the nested codes.
        return pdaRouteDataUSDownload;
    }


    /**
     * The PDARouteDataUSDownload element inside PDARouteDataUSDownloadRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "appVersion", "pdaCode", "plantCode" })
    public static class PDARouteDataUSDownload {

        // Each field name must match its propOrder entry above; renaming one without the other
        // makes JAXB reject the class when its context is built.
        @XmlElement(name = "AppVersion")
        protected String appVersion;
        @XmlElement(name = "PDACode")
        protected String pdaCode;
        @XmlElement(name = "PlantCode")
        protected String plantCode;

        /**
         * @return the AppVersion element
         */
        public String getAppVersion() {
            // These String getters apply no default, unlike the numeric getters of other request
            // bindings, and return null for an absent element.
            return appVersion;
        }

        /**
         * @return the PDACode element
         */
        public String getPDACode() {
            return pdaCode;
        }

        /**
         * @return the PlantCode element
         */
        public String getPlantCode() {
            return plantCode;
        }
    }
}
