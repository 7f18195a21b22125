// XML binding for the ProductGroupType element.

package obvatia.webservice.generated.xmlbindings.productgrouprequest;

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

    // propOrder lists all sixteen elements. Adding or renaming a field means updating propOrder
    // too, or JAXB rejects the class when the context is built.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "ActivityCode")
    protected String activityCode;
    @XmlElement(name = "AdvanceTurnoverGroupCode")
    protected String advanceTurnoverGroupCode;
    // Code is bound like the other strings. Nothing here requires it to be present, so it can be
    // null.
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
     * @return the Active element, or false when it is absent
     */
    public boolean isActive() {
        // An absent Active reads as false, so an inactive group and one with no Active element
        // look the same. No isSet check exists to tell them apart.
        if (active == null) {
            return false;
        }
        return active;
    }

    /**
     * @return the ActivityCode element
     */
    public String getActivityCode() {
        // The String getters return null for absent elements, and none has an isSet check. An
        // empty element gives an empty string, while a missing one gives null.
        return activityCode;
    }

    /**
     * @return the AdvanceTurnoverGroupCode element
     */
    public String getAdvanceTurnoverGroupCode() {
        return advanceTurnoverGroupCode;
    }

    /**
     * @return the Code element
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the CorrectionsTurnoverGroupCode element
     */
    public String getCorrectionsTurnoverGroupCode() {
        return correctionsTurnoverGroupCode;
    }

    /**
     * @return the Description element
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the ExcludeCorrOverdeliveries element, or false when it is absent
     */
    public boolean isExcludeCorrOverdeliveries() {
        // ExcludeCorrOverdeliveries and ExcludeCorrShortages also default to false when absent, so
        // a missing flag reads as not excluded.
        if (excludeCorrOverdeliveries == null) {
            return false;
        }
        return excludeCorrOverdeliveries;
    }

    /**
     * @return the ExcludeCorrShortages element, or false when it is absent
     */
    public boolean isExcludeCorrShortages() {
        if (excludeCorrShortages == null) {
            return false;
        }
        return excludeCorrShortages;
    }

    /**
     * @return the LegacyCode element
     */
    public String getLegacyCode() {
        return legacyCode;
    }

    /**
     * @return the LossTurnoverGroupCode element
     */
    public String getLossTurnoverGroupCode() {
        return lossTurnoverGroupCode;
    }

    /**
     * @return the RentTurnoverGroupCode element
     */
    public String getRentTurnoverGroupCode() {
        return rentTurnoverGroupCode;
    }

    /**
     * @return the ReplacementTurnoverGroupCode element
     */
    public String getReplacementTurnoverGroupCode() {
        return replacementTurnoverGroupCode;
    }

    /**
     * @return the SalesTurnoverGroupCode element
     */
    public String getSalesTurnoverGroupCode() {
        return salesTurnoverGroupCode;
    }

    /**
     * @return the TaxGroupCode element
     */
    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    /**
     * @return the WashCOGTurnoverGroupCode element
     */
    public String getWashCOGTurnoverGroupCode() {
        return washCOGTurnoverGroupCode;
    }

    /**
     * @return the WashTurnoverGroupCode element
     */
    public String getWashTurnoverGroupCode() {
        return washTurnoverGroupCode;
    }
}
