// XML binding for the StandardDeliveryLineType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryAmountType;

/**
 * Java binding of the StandardDeliveryLineType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateActive", "deliverySchemeCode", "instructions", "productListPerDistributionPoint", "seasonCode", "standarddeliverylineID" })
public class StandardDeliveryLineType {

    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DeliverySchemeCode")
    protected String deliverySchemeCode;
    // This is a list of StandardDeliveryAmountType from the standarddeliverylinerequest package,
    // with one entry per Instructions element.
    @XmlElement(name = "Instructions")
    protected List<StandardDeliveryAmountType> instructions;
    @XmlElement(name = "ProductListPerDistributionPoint")
    protected UniquePLPDPType productListPerDistributionPoint;
    @XmlElement(name = "SeasonCode")
    protected String seasonCode;
    // This class has no setter for the ID. When a document lacks StandarddeliverylineID, the
    // getter returns 0.
    @XmlElement(name = "StandarddeliverylineID")
    protected Long standarddeliverylineID;

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @param value the DateActive element
     */
    public void setDateActive(DateTimeStamp value) {
        this.dateActive = value;
    }

    /**
     * @return the DeliverySchemeCode element
     */
    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    /**
     * @param value the DeliverySchemeCode element
     */
    public void setDeliverySchemeCode(String value) {
        this.deliverySchemeCode = value;
    }

    /**
     * Gets the live list of the Instructions elements; changes to the list are changes of this object.
     *
     * @return the Instructions elements, never null
     */
    public List<StandardDeliveryAmountType> getInstructions() {
        // Lazy creation keeps getInstructions non-null. There is no setter, so entries are changed
        // through the returned list.
        if (instructions == null) {
            instructions = new ArrayList<>();
        }
        return this.instructions;
    }

    /**
     * @return the ProductListPerDistributionPoint element
     */
    public UniquePLPDPType getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    /**
     * @param value the ProductListPerDistributionPoint element
     */
    public void setProductListPerDistributionPoint(UniquePLPDPType value) {
        this.productListPerDistributionPoint = value;
    }

    /**
     * @return the SeasonCode element
     */
    public String getSeasonCode() {
        return seasonCode;
    }

    /**
     * @param value the SeasonCode element
     */
    public void setSeasonCode(String value) {
        this.seasonCode = value;
    }

    /**
     * @return the StandarddeliverylineID element, or 0 when it is absent
     */
    public long getStandarddeliverylineID() {
        if (standarddeliverylineID == null) {
            return 0;
        }
        return standarddeliverylineID;
    }
}
