// XML binding for the PackingAssistantPackingNoteType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cn", "nnr", "pnid", "sc", "sp" })
public class PackingAssistantPackingNoteType {

    // Field access means JAXB reads these fields directly, so there are no getters to keep in
    // step.
    @XmlElement(name = "CN")
    protected String cn;
    @XmlElement(name = "NNR")
    protected Long nnr;
    @XmlElement(name = "PNID")
    protected Long pnid;
    @XmlElement(name = "SC")
    protected String sc;
    // SP is a Boolean, so absent can be told apart from false. setSP only sets true or false and
    // never returns it to null.
    @XmlElement(name = "SP")
    protected Boolean sp;

    /**
     * @param value the CN element
     */
    public void setCN(String value) {
        this.cn = value;
    }

    /**
     * @param value the NNR element
     */
    public void setNNR(long value) {
        this.nnr = value;
    }

    /**
     * @param value the PNID element
     */
    public void setPNID(long value) {
        this.pnid = value;
    }

    /**
     * @param value the SC element
     */
    public void setSC(String value) {
        this.sc = value;
    }

    /**
     * @param value the SP element
     */
    public void setSP(boolean value) {
        this.sp = value;
    }
}
