// XML binding for the GeneralPriceListType element.

package obvatia.webservice.generated.xmlbindings.generalpricelistresponse;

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

    // This class has the same elements and propOrder as the same-named request class, but it is a
    // separate type with setters only; a change to one is not seen by the other.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "AutoPriceUpdate")
    protected Boolean autoPriceUpdate;
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "PriceIndexCode")
    protected String priceIndexCode;
    @XmlElement(name = "PriceListCode")
    protected String priceListCode;
    @XmlElement(name = "PriceType")
    protected BigInteger priceType;

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // The value is autoboxed, so once this is called Active is always written; no setter makes
        // it absent again.
        this.active = value;
    }

    /**
     * @param value the AutoPriceUpdate element
     */
    public void setAutoPriceUpdate(boolean value) {
        this.autoPriceUpdate = value;
    }

    /**
     * @param value the CurrencyCode element
     */
    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    /**
     * @param value the Description element
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * @param value the PriceIndexCode element
     */
    public void setPriceIndexCode(String value) {
        this.priceIndexCode = value;
    }

    /**
     * @param value the PriceListCode element
     */
    public void setPriceListCode(String value) {
        this.priceListCode = value;
    }

    /**
     * @param value the PriceType element
     */
    public void setPriceType(BigInteger value) {
        // Passing null leaves PriceType out of the output; the String setters do the same.
        this.priceType = value;
    }
}
