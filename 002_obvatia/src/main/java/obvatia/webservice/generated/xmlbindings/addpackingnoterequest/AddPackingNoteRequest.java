// XML binding for the AddPackingNoteRequest element.

package obvatia.webservice.generated.xmlbindings.addpackingnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddPackingNoteRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingnote" })
@XmlRootElement(name = "AddPackingNoteRequest")
public class AddPackingNoteRequest {

    // Element names are matched case-sensitively. This root is AddPackingNoteRequest with a
    // capital N, while its child is Packingnote.
    @XmlElement(name = "Packingnote")
    protected Packingnote packingnote;

    /**
     * @return the Packingnote element
     */
    public Packingnote getPackingnote() {
        return packingnote;
    }
}
