// XML binding for the TurnoverGroupType element.

package obvatia.webservice.generated.xmlbindings.turnovergroupresponse;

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

    // This class has only setters and is filled for marshalling; fields left null are left out of
    // the written XML.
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
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // The boolean is boxed, so from this call on Active is written; no setter here can clear
        // it again.
        this.active = value;
    }

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * @param value the Description element
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * @param value the LegacyCode element
     */
    public void setLegacyCode(String value) {
        this.legacyCode = value;
    }

    /**
     * @param value the SalesJournalGroupCode element
     */
    public void setSalesJournalGroupCode(String value) {
        this.salesJournalGroupCode = value;
    }

    /**
     * @param value the TaxGroupCode element
     */
    public void setTaxGroupCode(String value) {
        this.taxGroupCode = value;
    }
}
