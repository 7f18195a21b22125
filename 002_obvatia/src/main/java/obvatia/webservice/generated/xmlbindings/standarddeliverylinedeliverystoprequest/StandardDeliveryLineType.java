// XML binding for the StandardDeliveryLineType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

/**
 * Java binding of the StandardDeliveryLineType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateActive", "deliverySchemeCode", "productListPerDistributionPoint", "seasonCode", "standarddeliverylineID" })
public class StandardDeliveryLineType {

    // These fields are read-only here and are filled by the unmarshaller through field access.
    // ProductListPerDistributionPoint has no isSet method, so test its getter for null.
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DeliverySchemeCode")
    protected String deliverySchemeCode;
    @XmlElement(name = "ProductListPerDistributionPoint")
    protected UniquePLPDPType productListPerDistributionPoint;
    @XmlElement(name = "SeasonCode")
    protected String seasonCode;
    @XmlElement(name = "StandarddeliverylineID")
    protected Long standarddeliverylineID;

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @return the DeliverySchemeCode element
     */
    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    /**
     * @return the ProductListPerDistributionPoint element
     */
    public UniquePLPDPType getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    /**
     * @return the SeasonCode element
     */
    public String getSeasonCode() {
        return seasonCode;
    }

    /**
     * @return the StandarddeliverylineID element, or 0 when it is absent
     */
    public long getStandarddeliverylineID() {
        // An absent ID reads as 0, so check isSetStandarddeliverylineID before treating 0 as an
        // ID.
        if (standarddeliverylineID == null) {
            return 0;
        }
        return standarddeliverylineID;
    }

    /**
     * @return true if the DateActive element is present
     */
    public boolean isSetDateActive() {
        return (this.dateActive != null);
    }

    /**
     * @return true if the DeliverySchemeCode element is present
     */
    public boolean isSetDeliverySchemeCode() {
        return (this.deliverySchemeCode != null);
    }

    /**
     * @return true if the SeasonCode element is present
     */
    public boolean isSetSeasonCode() {
        return (this.seasonCode != null);
    }

    /**
     * @return true if the StandarddeliverylineID element is present
     */
    public boolean isSetStandarddeliverylineID() {
        return (this.standarddeliverylineID != null);
    }
}
