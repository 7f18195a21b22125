// XML binding for the PDARouteDataUSUploadRequest element.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PDARouteDataUSUploadRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pdaRouteDataUSUpload" })
@XmlRootElement(name = "PDARouteDataUSUploadRequest")
public class PDARouteDataUSUploadRequest {

    // JAXB writes this field directly through field access; it stays null when the upload request
    // lacks the element.
    @XmlElement(name = "PDARouteDataUSUpload")
    protected PDARouteDataUSUploadRequest.PDARouteDataUSUpload pdaRouteDataUSUpload;

    /**
     * @return the PDARouteDataUSUpload element
     */
    public PDARouteDataUSUploadRequest.PDARouteDataUSUpload getPDARouteDataUSUpload() {
        // Returns null when the element was not sent, so check it before calling any of the nested
        // getters.
        return pdaRouteDataUSUpload;
    }


    /**
     * The PDARouteDataUSUpload element inside PDARouteDataUSUploadRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "allGarmentFlags", "allGarmentsToReplace", "allInventoryContractTransactions", "allInventoryTransactions", "allInvoices", "configXML", "contactCalls", "deliveryTransactions", "pdaCode", "plantCode", "routeTransactions", "routes", "safetyChecks", "signatures", "stopTransactions" })
    public static class PDARouteDataUSUpload {

        // propOrder fixes the order in which JAXB writes and expects these elements, and every
        // name listed there needs a field here, so rename both together.
        @XmlElement(name = "AllGarmentFlags")
        protected String allGarmentFlags;
        @XmlElement(name = "AllGarmentsToReplace")
        protected String allGarmentsToReplace;
        @XmlElement(name = "AllInventoryContractTransactions")
        protected String allInventoryContractTransactions;
        @XmlElement(name = "AllInventoryTransactions")
        protected String allInventoryTransactions;
        @XmlElement(name = "AllInvoices")
        protected String allInvoices;
        // Bound as a plain String, so JAXB hands over only the element's text and does no further
        // parsing of it.
        @XmlElement(name = "ConfigXML")
        protected String configXML;
        @XmlElement(name = "ContactCalls")
        protected String contactCalls;
        @XmlElement(name = "DeliveryTransactions")
        protected String deliveryTransactions;
        // The XML names PDACode and PlantCode differ from the field names in case; the @XmlElement
        // name, not the field name, is what must match the incoming XML.
        @XmlElement(name = "PDACode")
        protected String pdaCode;
        @XmlElement(name = "PlantCode")
        protected String plantCode;
        @XmlElement(name = "RouteTransactions")
        protected String routeTransactions;
        @XmlElement(name = "Routes")
        protected String routes;
        @XmlElement(name = "SafetyChecks")
        protected String safetyChecks;
        @XmlElement(name = "Signatures")
        protected String signatures;
        // With field access, JAXB ignores the getters below when reading and writing XML, so
        // changing a getter does not change the wire format.
        @XmlElement(name = "StopTransactions")
        protected String stopTransactions;

        /**
         * @return the AllGarmentFlags element
         */
        public String getAllGarmentFlags() {
            // Each getter returns the raw field: an element sent empty gives an empty String, and
            // an absent one gives null, so callers can tell the two apart.
            return allGarmentFlags;
        }

        /**
         * @return the AllGarmentsToReplace element
         */
        public String getAllGarmentsToReplace() {
            return allGarmentsToReplace;
        }

        /**
         * @return the AllInventoryContractTransactions element
         */
        public String getAllInventoryContractTransactions() {
            return allInventoryContractTransactions;
        }

        /**
         * @return the AllInventoryTransactions element
         */
        public String getAllInventoryTransactions() {
            return allInventoryTransactions;
        }

        /**
         * @return the AllInvoices element
         */
        public String getAllInvoices() {
            return allInvoices;
        }

        /**
         * @return the ConfigXML element
         */
        public String getConfigXML() {
            // Returns the text exactly as received; any parsing of its content is left to the
            // caller.
            return configXML;
        }

        /**
         * @return the ContactCalls element
         */
        public String getContactCalls() {
            return contactCalls;
        }

        /**
         * @return the DeliveryTransactions element
         */
        public String getDeliveryTransactions() {
            return deliveryTransactions;
        }

        /**
         * @return the PDACode element
         */
        public String getPDACode() {
            // No trimming or validation is applied, so surrounding whitespace in the element
            // reaches the caller unchanged.
            return pdaCode;
        }

        /**
         * @return the PlantCode element
         */
        public String getPlantCode() {
            return plantCode;
        }

        /**
         * @return the RouteTransactions element
         */
        public String getRouteTransactions() {
            return routeTransactions;
        }

        /**
         * @return the Routes element
         */
        public String getRoutes() {
            return routes;
        }

        /**
         * @return the SafetyChecks element
         */
        public String getSafetyChecks() {
            return safetyChecks;
        }

        /**
         * @return the Signatures element
         */
        public String getSignatures() {
            return signatures;
        }

        /**
         * @return the StopTransactions element
         */
        public String getStopTransactions() {
            // There are no setters, so outside this package and its subclasses the object is
            // read-only and gets its values only through unmarshalling.
            return stopTransactions;
        }
    }
}
