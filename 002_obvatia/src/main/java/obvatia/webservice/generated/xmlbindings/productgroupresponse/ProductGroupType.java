// XML binding for the ProductGroupType element.

package obvatia.webservice.generated.xmlbindings.productgroupresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "activityCode", "advanceTurnoverGroupCode", "code", "correctionsTurnoverGroupCode", "description", "excludeCorrOverdeliveries", "excludeCorrShortages", "legacyCode", "lossTurnoverGroupCode", "rentTurnoverGroupCode", "replacementTurnoverGroupCode", "salesTurnoverGroupCode", "taxGroupCode", "washCOGTurnoverGroupCode", "washTurnoverGroupCode" })
public class ProductGroupType {

    // With FIELD access JAXB reads and writes these fields directly, and the setters are not used.
    // Each field name must match its propOrder entry, or creating the JAXBContext fails. A field
    // left null is omitted when marshalling.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "ActivityCode")
    protected String activityCode;
    @XmlElement(name = "AdvanceTurnoverGroupCode")
    protected String advanceTurnoverGroupCode;
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "CorrectionsTurnoverGroupCode")
    protected String correctionsTurnoverGroupCode;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "ExcludeCorrOverdeliveries")
    protected Boolean excludeCorrOverdeliveries;
    @XmlElement(name = "ExcludeCorrShortages")
    protected Boolean excludeCorrShortages;
    @XmlElement(name = "LegacyCode")
    protected String legacyCode;
    @XmlElement(name = "LossTurnoverGroupCode")
    protected String lossTurnoverGroupCode;
    @XmlElement(name = "RentTurnoverGroupCode")
    protected String rentTurnoverGroupCode;
    @XmlElement(name = "ReplacementTurnoverGroupCode")
    protected String replacementTurnoverGroupCode;
    @XmlElement(name = "SalesTurnoverGroupCode")
    protected String salesTurnoverGroupCode;
    @XmlElement(name = "TaxGroupCode")
    protected String taxGroupCode;
    @XmlElement(name = "WashCOGTurnoverGroupCode")
    protected String washCOGTurnoverGroupCode;
    @XmlElement(name = "WashTurnoverGroupCode")
    protected String washTurnoverGroupCode;

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * @param value the ActivityCode element
     */
    public void setActivityCode(String value) {
        this.activityCode = value;
    }

    /**
     * @param value the AdvanceTurnoverGroupCode element
     */
    public void setAdvanceTurnoverGroupCode(String value) {
        this.advanceTurnoverGroupCode = value;
    }

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * @param value the CorrectionsTurnoverGroupCode element
     */
    public void setCorrectionsTurnoverGroupCode(String value) {
        this.correctionsTurnoverGroupCode = value;
    }

    /**
     * @param value the Description element
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * @param value the ExcludeCorrOverdeliveries element
     */
    public void setExcludeCorrOverdeliveries(boolean value) {
        this.excludeCorrOverdeliveries = value;
    }

    /**
     * @param value the ExcludeCorrShortages element
     */
    public void setExcludeCorrShortages(boolean value) {
        this.excludeCorrShortages = value;
    }

    /**
     * @param value the LegacyCode element
     */
    public void setLegacyCode(String value) {
        this.legacyCode = value;
    }

    /**
     * @param value the LossTurnoverGroupCode element
     */
    public void setLossTurnoverGroupCode(String value) {
        this.lossTurnoverGroupCode = value;
    }

    /**
     * @param value the RentTurnoverGroupCode element
     */
    public void setRentTurnoverGroupCode(String value) {
        this.rentTurnoverGroupCode = value;
    }

    /**
     * @param value the ReplacementTurnoverGroupCode element
     */
    public void setReplacementTurnoverGroupCode(String value) {
        this.replacementTurnoverGroupCode = value;
    }

    /**
     * @param value the SalesTurnoverGroupCode element
     */
    public void setSalesTurnoverGroupCode(String value) {
        this.salesTurnoverGroupCode = value;
    }

    /**
     * @param value the TaxGroupCode element
     */
    public void setTaxGroupCode(String value) {
        this.taxGroupCode = value;
    }

    /**
     * @param value the WashCOGTurnoverGroupCode element
     */
    public void setWashCOGTurnoverGroupCode(String value) {
        this.washCOGTurnoverGroupCode = value;
    }

    /**
     * @param value the WashTurnoverGroupCode element
     */
    public void setWashTurnoverGroupCode(String value) {
        this.washTurnoverGroupCode = value;
    }
}
