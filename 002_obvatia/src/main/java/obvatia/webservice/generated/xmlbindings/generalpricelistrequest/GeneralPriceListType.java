// XML binding for the GeneralPriceListType element.

package obvatia.webservice.generated.xmlbindings.generalpricelistrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "autoPriceUpdate", "currencyCode", "description", "priceIndexCode", "priceListCode", "priceType" })
public class GeneralPriceListType {

    // Active and AutoPriceUpdate are Boolean so absence survives unmarshalling; the is-getters
    // fold absence into false, and the isSet methods below keep it.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "AutoPriceUpdate")
    protected Boolean autoPriceUpdate;
    // CurrencyCode, PriceListCode and PriceType have no isSet method; their getters return null
    // when the element is absent.
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "PriceIndexCode")
    protected String priceIndexCode;
    @XmlElement(name = "PriceListCode")
    protected String priceListCode;
    // PriceType is passed through as any BigInteger, with no range check.
    @XmlElement(name = "PriceType")
    protected BigInteger priceType;

    /**
     * @return the Active element, or false when it is absent
     */
    public boolean isActive() {
        // Absent reads as false, the same as an explicit false; check isSetActive first where the
        // difference matters.
        if (active == null) {
            return false;
        }
        return active;
    }

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // The value is autoboxed, so after this call Active is always present, and no setter
        // clears it.
        this.active = value;
    }

    /**
     * @return the AutoPriceUpdate element, or false when it is absent
     */
    public boolean isAutoPriceUpdate() {
        if (autoPriceUpdate == null) {
            return false;
        }
        return autoPriceUpdate;
    }

    /**
     * @param value the AutoPriceUpdate element
     */
    public void setAutoPriceUpdate(boolean value) {
        this.autoPriceUpdate = value;
    }

    /**
     * @return the CurrencyCode element
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @return the Description element
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the PriceIndexCode element
     */
    public String getPriceIndexCode() {
        return priceIndexCode;
    }

    /**
     * @return the PriceListCode element
     */
    public String getPriceListCode() {
        return priceListCode;
    }

    /**
     * @return the PriceType element
     */
    public BigInteger getPriceType() {
        return priceType;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        return (this.active != null);
    }

    /**
     * @return true if the AutoPriceUpdate element is present
     */
    public boolean isSetAutoPriceUpdate() {
        return (this.autoPriceUpdate != null);
    }

    /**
     * @return true if the Description element is present
     */
    public boolean isSetDescription() {
        return (this.description != null);
    }

    /**
     * @return true if the PriceIndexCode element is present
     */
    public boolean isSetPriceIndexCode() {
        return (this.priceIndexCode != null);
    }
}
