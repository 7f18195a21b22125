// XML binding for the AddPackingnoteResponse element.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddPackingnoteResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingnote" })
@XmlRootElement(name = "AddPackingnoteResponse")
public class AddPackingnoteResponse {

    // The response root is AddPackingnoteResponse with a lowercase n, unlike the request root, and
    // names must match exactly. A null Packingnote is left out of the XML.
    @XmlElement(name = "Packingnote")
    protected Packingnote packingnote;

    /**
     * @param value the Packingnote element
     */
    public void setPackingnote(Packingnote value) {
        this.packingnote = value;
    }
}
