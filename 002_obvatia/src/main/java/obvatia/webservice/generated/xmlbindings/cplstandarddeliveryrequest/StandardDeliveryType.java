// XML binding for the StandardDeliveryType element.

package obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cleanReturn", "correctOverdeliveries", "correctShortages", "customerNumber", "deliverSterile", "departmentNumber", "distributionPointNumber", "generateZeroLines", "numberOfTransportArticles", "plantDepartmentCode", "transportArticleCode", "truckLoadPosition" })
public class StandardDeliveryType {

    // For the Boolean fields, null means the element was absent. The is... getters return the
    // boxed value, so use isSet... or a null check before using one as a condition; unboxing null
    // throws.
    @XmlElement(name = "CleanReturn")
    protected Boolean cleanReturn;
    @XmlElement(name = "CorrectOverdeliveries")
    protected Boolean correctOverdeliveries;
    @XmlElement(name = "CorrectShortages")
    protected Boolean correctShortages;
    // Absence and 0 both read back as 0 from getCustomerNumber, and there is no isSet method for
    // this field.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DeliverSterile")
    protected Boolean deliverSterile;
    // BigInteger keeps any size of integer from the XML. Converting with intValue or longValue
    // silently keeps only the low bits when the value is out of range.
    @XmlElement(name = "DepartmentNumber")
    protected BigInteger departmentNumber;
    // The getter returns the boxed Long, null when absent. There is no isSet method for this
    // field.
    @XmlElement(name = "DistributionPointNumber")
    protected Long distributionPointNumber;
    @XmlElement(name = "GenerateZeroLines")
    protected Boolean generateZeroLines;
    @XmlElement(name = "NumberOfTransportArticles")
    protected BigInteger numberOfTransportArticles;
    @XmlElement(name = "PlantDepartmentCode")
    protected String plantDepartmentCode;
    @XmlElement(name = "TransportArticleCode")
    protected String transportArticleCode;
    @XmlElement(name = "TruckLoadPosition")
    protected String truckLoadPosition;

    /**
     * @return the CleanReturn element
     */
    public Boolean isCleanReturn() {
        return cleanReturn;
    }

    /**
     * @return the CorrectOverdeliveries element
     */
    public Boolean isCorrectOverdeliveries() {
        return correctOverdeliveries;
    }

    /**
     * @return the CorrectShortages element
     */
    public Boolean isCorrectShortages() {
        return correctShortages;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent element maps to 0, the same as an explicit 0.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DeliverSterile element
     */
    public Boolean isDeliverSterile() {
        return deliverSterile;
    }

    /**
     * @return the DepartmentNumber element
     */
    public BigInteger getDepartmentNumber() {
        return departmentNumber;
    }

    /**
     * @return the DistributionPointNumber element
     */
    public Long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    /**
     * @return the GenerateZeroLines element
     */
    public Boolean isGenerateZeroLines() {
        return generateZeroLines;
    }

    /**
     * @return the NumberOfTransportArticles element
     */
    public BigInteger getNumberOfTransportArticles() {
        return numberOfTransportArticles;
    }

    /**
     * @return the PlantDepartmentCode element
     */
    public String getPlantDepartmentCode() {
        return plantDepartmentCode;
    }

    /**
     * @return the TransportArticleCode element
     */
    public String getTransportArticleCode() {
        return transportArticleCode;
    }

    /**
     * @return the TruckLoadPosition element
     */
    public String getTruckLoadPosition() {
        return truckLoadPosition;
    }

    /**
     * @return true if the CleanReturn element is present
     */
    public boolean isSetCleanReturn() {
        return (this.cleanReturn != null);
    }

    /**
     * @return true if the CorrectOverdeliveries element is present
     */
    public boolean isSetCorrectOverdeliveries() {
        return (this.correctOverdeliveries != null);
    }

    /**
     * @return true if the CorrectShortages element is present
     */
    public boolean isSetCorrectShortages() {
        return (this.correctShortages != null);
    }

    /**
     * @return true if the DeliverSterile element is present
     */
    public boolean isSetDeliverSterile() {
        return (this.deliverSterile != null);
    }

    /**
     * @return true if the GenerateZeroLines element is present
     */
    public boolean isSetGenerateZeroLines() {
        return (this.generateZeroLines != null);
    }

    /**
     * @return true if the NumberOfTransportArticles element is present
     */
    public boolean isSetNumberOfTransportArticles() {
        return (this.numberOfTransportArticles != null);
    }

    /**
     * @return true if the PlantDepartmentCode element is present
     */
    public boolean isSetPlantDepartmentCode() {
        // An empty element counts as present because it unmarshals to "", not null.
        return (this.plantDepartmentCode != null);
    }

    /**
     * @return true if the TransportArticleCode element is present
     */
    public boolean isSetTransportArticleCode() {
        return (this.transportArticleCode != null);
    }

    /**
     * @return true if the TruckLoadPosition element is present
     */
    public boolean isSetTruckLoadPosition() {
        return (this.truckLoadPosition != null);
    }
}
