// XML binding for the Flag element.

package obvatia.webservice.generated.xmlbindings.flaggarmentsrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the Flag XML type: the flag to set on a garment, its action ("A" add, "U" add
 * or update), start date and free text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "flagAction", "flagCode", "freeText", "startDate" })
public class Flag {

    // Every element is optional: a null field is left out when marshalled, and a getter returns
    // null for an element missing from the request.
    @XmlElement(name = "FlagAction")
    protected String flagAction;
    @XmlElement(name = "FlagCode")
    protected String flagCode;
    @XmlElement(name = "FreeText")
    protected String freeText;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;

    /**
     * @return the FlagAction element
     */
    public String getFlagAction() {
        // Returned as received; nothing here checks that the action is one of the codes named
        // above.
        return flagAction;
    }

    /**
     * @return the FlagCode element
     */
    public String getFlagCode() {
        return flagCode;
    }

    /**
     * @return the FreeText element
     */
    public String getFreeText() {
        return freeText;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }
}
