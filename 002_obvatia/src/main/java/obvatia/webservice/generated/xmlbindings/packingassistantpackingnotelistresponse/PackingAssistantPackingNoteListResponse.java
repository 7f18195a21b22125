// XML binding for the PackingAssistantPackingNoteListResponse element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteListResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingNote" })
@XmlRootElement(name = "PackingAssistantPackingNoteListResponse")
public class PackingAssistantPackingNoteListResponse {

    // One PackingNote element holds every note as a PNT entry. If it is left null, the response is
    // written with no PackingNote element.
    @XmlElement(name = "PackingNote")
    protected PackingAssistantPackingNoteType packingNote;

    /**
     * @param value the PackingNote element
     */
    public void setPackingNote(PackingAssistantPackingNoteType value) {
        this.packingNote = value;
    }
}
