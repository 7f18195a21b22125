// XML binding for the TurnoverGroupType element.

package obvatia.webservice.generated.xmlbindings.turnovergrouprequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the TurnoverGroupType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "code", "description", "legacyCode", "salesJournalGroupCode", "taxGroupCode" })
public class TurnoverGroupType {

    // Same simple name as turnovergroupresponse.TurnoverGroupType, but a separate class. The two
    // do not convert into each other, so import the right package.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "LegacyCode")
    protected String legacyCode;
    @XmlElement(name = "SalesJournalGroupCode")
    protected String salesJournalGroupCode;
    @XmlElement(name = "TaxGroupCode")
    protected String taxGroupCode;

    /**
     * @return the Active element
     */
    public Boolean isActive() {
        // Null when the element is absent; check isSetActive first, or unboxing the result throws
        // NullPointerException.
        return active;
    }

    /**
     * @return the Code element
     */
    public String getCode() {
        // The String elements carry no default; each is null when absent.
        return code;
    }

    /**
     * @return the Description element
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the LegacyCode element
     */
    public String getLegacyCode() {
        return legacyCode;
    }

    /**
     * @return the SalesJournalGroupCode element
     */
    public String getSalesJournalGroupCode() {
        return salesJournalGroupCode;
    }

    /**
     * @return the TaxGroupCode element
     */
    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        return (this.active != null);
    }
}
