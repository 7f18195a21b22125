// XML binding for the WearerInventoryModificationChangeType element.

package obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerInventoryModificationChangeType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "flagAction", "flagCode", "freeText", "modificationChange", "sequenceNumber", "wearerNumber" })
public class WearerInventoryModificationChangeType {

    // Wrapper types keep an absent element apart from a sent zero. The long getters return 0 for
    // both, and only FlagAction and FlagCode have isSet methods, so a 0 from outside cannot be
    // told from a missing number.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "FlagAction")
    protected String flagAction;
    @XmlElement(name = "FlagCode")
    protected String flagCode;
    @XmlElement(name = "FreeText")
    protected String freeText;
    @XmlElement(name = "ModificationChange")
    protected List<ModificationChange> modificationChange;
    @XmlElement(name = "SequenceNumber")
    protected Long sequenceNumber;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Returning the null Long would throw NullPointerException on unboxing, so 0 stands for an
        // absent element.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the FlagAction element
     */
    public String getFlagAction() {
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
     * Gets the live list of the ModificationChange elements; changes to the list are changes of this object.
     *
     * @return the ModificationChange elements, never null
     */
    public List<ModificationChange> getModificationChange() {
        // Created on first access like the request list; the returned list is the field itself, so
        // adding to it changes what is marshalled.
        if (modificationChange == null) {
            modificationChange = new ArrayList<>();
        }
        return this.modificationChange;
    }

    /**
     * @return the SequenceNumber element, or 0 when it is absent
     */
    public long getSequenceNumber() {
        if (sequenceNumber == null) {
            return 0;
        }
        return sequenceNumber;
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
        if (wearerNumber == null) {
            return 0;
        }
        return wearerNumber;
    }

    /**
     * @return true if the FlagAction element is present
     */
    public boolean isSetFlagAction() {
        // Only an absent element is null; an empty FlagAction element is read as an empty string
        // and counts as set.
        return (this.flagAction != null);
    }

    /**
     * @return true if the FlagCode element is present
     */
    public boolean isSetFlagCode() {
        return (this.flagCode != null);
    }
}
