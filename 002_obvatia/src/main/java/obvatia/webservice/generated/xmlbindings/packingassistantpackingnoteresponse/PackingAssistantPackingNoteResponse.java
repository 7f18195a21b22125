// XML binding for the PackingAssistantPackingNoteResponse element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingNote", "packingNoteDetails", "routeChange" })
@XmlRootElement(name = "PackingAssistantPackingNoteResponse")
public class PackingAssistantPackingNoteResponse {

    // With field access, JAXB reads this field directly; while it is null, no PackingNote element
    // is written.
    @XmlElement(name = "PackingNote")
    protected PackingAssistantPackingNoteType packingNote;
    // Written second, after PackingNote, because propOrder fixes the element order whatever the
    // field order in the class.
    @XmlElement(name = "PackingNoteDetails")
    protected PackingAssistantPackingNoteDetailType packingNoteDetails;
    // This class has no getter for it, so only the setter and JAXB touch it.
    @XmlElement(name = "RouteChange")
    protected PackingAssistantRouteChangeType routeChange;

    /**
     * @param value the PackingNote element
     */
    public void setPackingNote(PackingAssistantPackingNoteType value) {
        // Stores the given object itself, not a copy, so later changes to that object still show
        // when the response is marshalled.
        this.packingNote = value;
    }

    /**
     * @param value the PackingNoteDetails element
     */
    public void setPackingNoteDetails(PackingAssistantPackingNoteDetailType value) {
        // Passing null removes the PackingNoteDetails element from the output.
        this.packingNoteDetails = value;
    }

    /**
     * @param value the RouteChange element
     */
    public void setRouteChange(PackingAssistantRouteChangeType value) {
        // Each setter replaces the previous value and does not check its argument.
        this.routeChange = value;
    }
}
