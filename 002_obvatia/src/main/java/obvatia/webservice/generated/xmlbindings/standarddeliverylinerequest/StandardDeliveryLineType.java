// XML binding for the StandardDeliveryLineType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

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
@XmlType(name = "", propOrder = { "averageBasedStandard", "dateActive", "dateInactive", "dateOfChange", "deliverySchemeCode", "fixedRentQuantity", "freeQtyFrequency", "location", "productListPerDistributionPoint", "qtyFreeOfCharge", "remarkForPackingInstructions", "renewal", "renewalEndDate", "renewalStartDate", "seasonCode", "standardDeliveryAmount" })
public class StandardDeliveryLineType {

    // Element order on output follows propOrder, not field order, so a renamed field must be
    // renamed in propOrder too. Wrapper types (Boolean, Long) keep an absent element (null) apart
    // from false or 0, and a null field is left out when marshalled. StandardDeliveryLineIDType
    // also uses this class, so changes here reach the response as well.
    @XmlElement(name = "AverageBasedStandard")
    protected Boolean averageBasedStandard;
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "DateOfChange")
    protected DateTimeStamp dateOfChange;
    @XmlElement(name = "DeliverySchemeCode")
    protected String deliverySchemeCode;
    @XmlElement(name = "FixedRentQuantity")
    protected Long fixedRentQuantity;
    // BigInteger has no primitive default, so the getter returns null when FreeQtyFrequency is
    // absent rather than 0.
    @XmlElement(name = "FreeQtyFrequency")
    protected BigInteger freeQtyFrequency;
    @XmlElement(name = "Location")
    protected String location;
    @XmlElement(name = "ProductListPerDistributionPoint")
    protected UniquePLPDPType productListPerDistributionPoint;
    @XmlElement(name = "QtyFreeOfCharge")
    protected Long qtyFreeOfCharge;
    @XmlElement(name = "RemarkForPackingInstructions")
    protected String remarkForPackingInstructions;
    @XmlElement(name = "Renewal")
    protected Boolean renewal;
    @XmlElement(name = "RenewalEndDate")
    protected DateTimeStamp renewalEndDate;
    @XmlElement(name = "RenewalStartDate")
    protected DateTimeStamp renewalStartDate;
    @XmlElement(name = "SeasonCode")
    protected String seasonCode;
    // Holds zero or more StandardDeliveryAmount children. It is the only repeating element in this
    // type.
    @XmlElement(name = "StandardDeliveryAmount")
    protected List<StandardDeliveryAmountType> standardDeliveryAmount;

    /**
     * @return the AverageBasedStandard element, or false when it is absent
     */
    public boolean isAverageBasedStandard() {
        // An absent AverageBasedStandard reads as false, the same as an explicit false. Use
        // isSetAverageBasedStandard to tell them apart.
        if (averageBasedStandard == null) {
            return false;
        }
        return averageBasedStandard;
    }

    /**
     * @param value the AverageBasedStandard element
     */
    public void setAverageBasedStandard(boolean value) {
        // The value is boxed, so after any call the element is present and written. This setter
        // cannot make it absent again.
        this.averageBasedStandard = value;
    }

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
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @param value the DateInactive element
     */
    public void setDateInactive(DateTimeStamp value) {
        this.dateInactive = value;
    }

    /**
     * @return the DateOfChange element
     */
    public DateTimeStamp getDateOfChange() {
        return dateOfChange;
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
     * @return the FixedRentQuantity element, or 0 when it is absent
     */
    public long getFixedRentQuantity() {
        // An absent FixedRentQuantity reads as 0, the same as an explicit 0.
        // isSetFixedRentQuantity separates the two.
        if (fixedRentQuantity == null) {
            return 0;
        }
        return fixedRentQuantity;
    }

    /**
     * @param value the FixedRentQuantity element
     */
    public void setFixedRentQuantity(long value) {
        // After this call isSetFixedRentQuantity is true, even for 0.
        this.fixedRentQuantity = value;
    }

    /**
     * @return the FreeQtyFrequency element
     */
    public BigInteger getFreeQtyFrequency() {
        return freeQtyFrequency;
    }

    /**
     * @param value the FreeQtyFrequency element
     */
    public void setFreeQtyFrequency(BigInteger value) {
        this.freeQtyFrequency = value;
    }

    /**
     * @return the Location element
     */
    public String getLocation() {
        return location;
    }

    /**
     * @param value the Location element
     */
    public void setLocation(String value) {
        this.location = value;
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
     * @return the QtyFreeOfCharge element, or 0 when it is absent
     */
    public long getQtyFreeOfCharge() {
        // An absent QtyFreeOfCharge reads as 0, indistinguishable here from a sent 0. Check
        // isSetQtyFreeOfCharge first.
        if (qtyFreeOfCharge == null) {
            return 0;
        }
        return qtyFreeOfCharge;
    }

    /**
     * @param value the QtyFreeOfCharge element
     */
    public void setQtyFreeOfCharge(long value) {
        // After this call isSetQtyFreeOfCharge is true, even for 0.
        this.qtyFreeOfCharge = value;
    }

    /**
     * @return the RemarkForPackingInstructions element
     */
    public String getRemarkForPackingInstructions() {
        return remarkForPackingInstructions;
    }

    /**
     * @param value the RemarkForPackingInstructions element
     */
    public void setRemarkForPackingInstructions(String value) {
        this.remarkForPackingInstructions = value;
    }

    /**
     * @return the Renewal element, or false when it is absent
     */
    public boolean isRenewal() {
        // An absent Renewal reads as false. isSetRenewal tells whether it was actually sent.
        if (renewal == null) {
            return false;
        }
        return renewal;
    }

    /**
     * @param value the Renewal element
     */
    public void setRenewal(boolean value) {
        this.renewal = value;
    }

    /**
     * @return the RenewalEndDate element
     */
    public DateTimeStamp getRenewalEndDate() {
        return renewalEndDate;
    }

    /**
     * @param value the RenewalEndDate element
     */
    public void setRenewalEndDate(DateTimeStamp value) {
        this.renewalEndDate = value;
    }

    /**
     * @return the RenewalStartDate element
     */
    public DateTimeStamp getRenewalStartDate() {
        return renewalStartDate;
    }

    /**
     * @param value the RenewalStartDate element
     */
    public void setRenewalStartDate(DateTimeStamp value) {
        this.renewalStartDate = value;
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
     * Gets the live list of the StandardDeliveryAmount elements; changes to the list are changes of this object.
     *
     * @return the StandardDeliveryAmount elements, never null
     */
    public List<StandardDeliveryAmountType> getStandardDeliveryAmount() {
        if (standardDeliveryAmount == null) {
            // The list is created on first access, so a later marshal writes no
            // StandardDeliveryAmount elements unless entries are added.
            standardDeliveryAmount = new ArrayList<>();
        }
        return this.standardDeliveryAmount;
    }

    /**
     * Removes all StandardDeliveryAmount elements.
     */
    public void unsetStandardDeliveryAmount() {
        // After this the field is null and no StandardDeliveryAmount elements are written. A list
        // returned earlier is no longer attached, so later additions to it are lost. The next
        // getStandardDeliveryAmount call starts a new empty list.
        this.standardDeliveryAmount = null;
    }

    /**
     * @return true if the AverageBasedStandard element is present
     */
    public boolean isSetAverageBasedStandard() {
        // This is true even when the stored value is false. Only a null field counts as absent.
        return (this.averageBasedStandard != null);
    }

    /**
     * @return true if the DateInactive element is present
     */
    public boolean isSetDateInactive() {
        return (this.dateInactive != null);
    }

    /**
     * @return true if the DateOfChange element is present
     */
    public boolean isSetDateOfChange() {
        return (this.dateOfChange != null);
    }

    /**
     * @return true if the FixedRentQuantity element is present
     */
    public boolean isSetFixedRentQuantity() {
        // This is true for an explicit 0, which getFixedRentQuantity alone cannot show.
        return (this.fixedRentQuantity != null);
    }

    /**
     * @return true if the FreeQtyFrequency element is present
     */
    public boolean isSetFreeQtyFrequency() {
        return (this.freeQtyFrequency != null);
    }

    /**
     * @return true if the Location element is present
     */
    public boolean isSetLocation() {
        return (this.location != null);
    }

    /**
     * @return true if the QtyFreeOfCharge element is present
     */
    public boolean isSetQtyFreeOfCharge() {
        return (this.qtyFreeOfCharge != null);
    }

    /**
     * @return true if the RemarkForPackingInstructions element is present
     */
    public boolean isSetRemarkForPackingInstructions() {
        return (this.remarkForPackingInstructions != null);
    }

    /**
     * @return true if the Renewal element is present
     */
    public boolean isSetRenewal() {
        return (this.renewal != null);
    }

    /**
     * @return true if the RenewalEndDate element is present
     */
    public boolean isSetRenewalEndDate() {
        return (this.renewalEndDate != null);
    }

    /**
     * @return true if the RenewalStartDate element is present
     */
    public boolean isSetRenewalStartDate() {
        return (this.renewalStartDate != null);
    }
}
