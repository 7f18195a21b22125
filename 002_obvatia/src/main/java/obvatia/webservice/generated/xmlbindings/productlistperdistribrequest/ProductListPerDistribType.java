// XML binding for the ProductListPerDistribType element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductListPerDistribType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countSequence", "holidayUsageFactor", "normStockAmount", "orderingMethod", "pldpd" })
public class ProductListPerDistribType {

    @XmlElement(name = "CountSequence")
    protected BigInteger countSequence;
    // The Long stays null when the element is absent, but setHolidayUsageFactor takes a primitive
    // long, so the setter cannot make it absent again.
    @XmlElement(name = "HolidayUsageFactor")
    protected Long holidayUsageFactor;
    @XmlElement(name = "NormStockAmount")
    protected List<NormStockAmountType> normStockAmount;
    @XmlElement(name = "OrderingMethod")
    protected BigInteger orderingMethod;
    @XmlElement(name = "PLDPD")
    protected UniquePLPDPType pldpd;

    /**
     * @return the CountSequence element
     */
    public BigInteger getCountSequence() {
        return countSequence;
    }

    /**
     * @param value the CountSequence element
     */
    public void setCountSequence(BigInteger value) {
        this.countSequence = value;
    }

    /**
     * @return the HolidayUsageFactor element
     */
    public Long getHolidayUsageFactor() {
        // May return null; unboxing it into a long throws NullPointerException, so check
        // isSetHolidayUsageFactor first.
        return holidayUsageFactor;
    }

    /**
     * @param value the HolidayUsageFactor element
     */
    public void setHolidayUsageFactor(long value) {
        this.holidayUsageFactor = value;
    }

    /**
     * Gets the live list of the NormStockAmount elements; changes to the list are changes of this object.
     *
     * @return the NormStockAmount elements, never null
     */
    public List<NormStockAmountType> getNormStockAmount() {
        // Created on first access; the returned list is the field itself, so changes to it change
        // this object.
        if (normStockAmount == null) {
            normStockAmount = new ArrayList<>();
        }
        return this.normStockAmount;
    }

    /**
     * Removes all NormStockAmount elements.
     */
    public void unsetNormStockAmount() {
        // Dropping the field instead of clearing it detaches a list obtained earlier from
        // getNormStockAmount; later changes to that list no longer reach this object.
        this.normStockAmount = null;
    }

    /**
     * @return the OrderingMethod element
     */
    public BigInteger getOrderingMethod() {
        return orderingMethod;
    }

    /**
     * @param value the OrderingMethod element
     */
    public void setOrderingMethod(BigInteger value) {
        this.orderingMethod = value;
    }

    /**
     * @return the PLDPD element
     */
    public UniquePLPDPType getPLDPD() {
        return pldpd;
    }

    /**
     * @param value the PLDPD element
     */
    public void setPLDPD(UniquePLPDPType value) {
        this.pldpd = value;
    }

    /**
     * @return true if the CountSequence element is present
     */
    public boolean isSetCountSequence() {
        return (this.countSequence != null);
    }

    /**
     * @return true if the HolidayUsageFactor element is present
     */
    public boolean isSetHolidayUsageFactor() {
        return (this.holidayUsageFactor != null);
    }

    /**
     * @return true if the NormStockAmount element is present
     */
    public boolean isSetNormStockAmount() {
        // An empty list counts as unset, so calling getNormStockAmount alone does not make the
        // element present.
        return ((this.normStockAmount != null) && (!this.normStockAmount.isEmpty()));
    }

    /**
     * @return true if the OrderingMethod element is present
     */
    public boolean isSetOrderingMethod() {
        return (this.orderingMethod != null);
    }
}
