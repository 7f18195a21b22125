// XML binding for the GeneralPriceListLineType element.

package obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the GeneralPriceListLineType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "changeStartDate", "changesPerWeek", "finishingMethodCode", "frequency", "price", "priceListCode", "pricePerMinute", "priceType", "productCode", "repairTypeCode", "sizeDefinitionCode", "soil", "startDate", "typeOfRent", "washPriceType", "weighingCategoryCode" })
public class GeneralPriceListLineType {

    // Field access: JAXB reads and writes these fields, not the accessors, and every name must
    // match propOrder or creating the JAXB context fails. GeneralPriceListLineIDType in the
    // response reuses this class, so a change here alters both messages.
    @XmlElement(name = "ChangeStartDate")
    protected DateTimeStamp changeStartDate;
    // BigInteger holds an integer of any size; compare values with equals or compareTo, not ==.
    @XmlElement(name = "ChangesPerWeek")
    protected BigInteger changesPerWeek;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "Frequency")
    protected BigInteger frequency;
    // Float keeps about seven significant digits: above 16777216 (2^24) whole units are lost, so
    // 16777217 is stored as 16777216.
    @XmlElement(name = "Price")
    protected Float price;
    @XmlElement(name = "PriceListCode")
    protected String priceListCode;
    @XmlElement(name = "PricePerMinute")
    protected Float pricePerMinute;
    // PriceType, TypeOfRent and WashPriceType accept any BigInteger, negative included; nothing
    // here checks the range.
    @XmlElement(name = "PriceType")
    protected BigInteger priceType;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "RepairTypeCode")
    protected String repairTypeCode;
    @XmlElement(name = "SizeDefinitionCode")
    protected String sizeDefinitionCode;
    // Boolean rather than boolean, so an absent Soil stays null and is left out when marshalled.
    @XmlElement(name = "Soil")
    protected Boolean soil;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "TypeOfRent")
    protected BigInteger typeOfRent;
    @XmlElement(name = "WashPriceType")
    protected BigInteger washPriceType;
    @XmlElement(name = "WeighingCategoryCode")
    protected String weighingCategoryCode;

    /**
     * @return the ChangeStartDate element
     */
    public DateTimeStamp getChangeStartDate() {
        return changeStartDate;
    }

    /**
     * @return the ChangesPerWeek element
     */
    public BigInteger getChangesPerWeek() {
        return changesPerWeek;
    }

    /**
     * @param value the ChangesPerWeek element
     */
    public void setChangesPerWeek(BigInteger value) {
        this.changesPerWeek = value;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @param value the FinishingMethodCode element
     */
    public void setFinishingMethodCode(String value) {
        this.finishingMethodCode = value;
    }

    /**
     * @return the Frequency element
     */
    public BigInteger getFrequency() {
        return frequency;
    }

    /**
     * @param value the Frequency element
     */
    public void setFrequency(BigInteger value) {
        this.frequency = value;
    }

    /**
     * @return the Price element
     */
    public Float getPrice() {
        return price;
    }

    /**
     * @param value the Price element
     */
    public void setPrice(Float value) {
        // Passing null makes Price absent again, which setSoil cannot do.
        this.price = value;
    }

    /**
     * @return the PriceListCode element
     */
    public String getPriceListCode() {
        return priceListCode;
    }

    /**
     * @param value the PriceListCode element
     */
    public void setPriceListCode(String value) {
        this.priceListCode = value;
    }

    /**
     * @return the PricePerMinute element
     */
    public Float getPricePerMinute() {
        return pricePerMinute;
    }

    /**
     * @param value the PricePerMinute element
     */
    public void setPricePerMinute(Float value) {
        this.pricePerMinute = value;
    }

    /**
     * @return the PriceType element
     */
    public BigInteger getPriceType() {
        return priceType;
    }

    /**
     * @param value the PriceType element
     */
    public void setPriceType(BigInteger value) {
        this.priceType = value;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @param value the ProductCode element
     */
    public void setProductCode(String value) {
        this.productCode = value;
    }

    /**
     * @return the RepairTypeCode element
     */
    public String getRepairTypeCode() {
        return repairTypeCode;
    }

    /**
     * @param value the RepairTypeCode element
     */
    public void setRepairTypeCode(String value) {
        this.repairTypeCode = value;
    }

    /**
     * @return the SizeDefinitionCode element
     */
    public String getSizeDefinitionCode() {
        return sizeDefinitionCode;
    }

    /**
     * @param value the SizeDefinitionCode element
     */
    public void setSizeDefinitionCode(String value) {
        this.sizeDefinitionCode = value;
    }

    /**
     * @return the Soil element, or false when it is absent
     */
    public boolean isSoil() {
        // Absent reads as false; use isSetSoil to tell it apart from an explicit false.
        if (soil == null) {
            return false;
        }
        return soil;
    }

    /**
     * @param value the Soil element
     */
    public void setSoil(boolean value) {
        // The value is autoboxed, so after this call Soil is always present and written; no setter
        // can make it absent again.
        this.soil = value;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @param value the StartDate element
     */
    public void setStartDate(DateTimeStamp value) {
        this.startDate = value;
    }

    /**
     * @return the TypeOfRent element
     */
    public BigInteger getTypeOfRent() {
        return typeOfRent;
    }

    /**
     * @param value the TypeOfRent element
     */
    public void setTypeOfRent(BigInteger value) {
        this.typeOfRent = value;
    }

    /**
     * @return the WashPriceType element
     */
    public BigInteger getWashPriceType() {
        return washPriceType;
    }

    /**
     * @param value the WashPriceType element
     */
    public void setWashPriceType(BigInteger value) {
        this.washPriceType = value;
    }

    /**
     * @return the WeighingCategoryCode element
     */
    public String getWeighingCategoryCode() {
        return weighingCategoryCode;
    }

    /**
     * @param value the WeighingCategoryCode element
     */
    public void setWeighingCategoryCode(String value) {
        this.weighingCategoryCode = value;
    }

    /**
     * @return true if the ChangesPerWeek element is present
     */
    public boolean isSetChangesPerWeek() {
        // Same as getChangesPerWeek() != null; the setter accepts null, which makes the element
        // absent again.
        return (this.changesPerWeek != null);
    }

    /**
     * @return true if the Price element is present
     */
    public boolean isSetPrice() {
        // Price and PricePerMinute are independent optional elements; nothing here stops both or
        // neither from being set.
        return (this.price != null);
    }

    /**
     * @return true if the PricePerMinute element is present
     */
    public boolean isSetPricePerMinute() {
        return (this.pricePerMinute != null);
    }

    /**
     * @return true if the Soil element is present
     */
    public boolean isSetSoil() {
        return (this.soil != null);
    }

    /**
     * @return true if the TypeOfRent element is present
     */
    public boolean isSetTypeOfRent() {
        return (this.typeOfRent != null);
    }

    /**
     * @return true if the WashPriceType element is present
     */
    public boolean isSetWashPriceType() {
        return (this.washPriceType != null);
    }
}
