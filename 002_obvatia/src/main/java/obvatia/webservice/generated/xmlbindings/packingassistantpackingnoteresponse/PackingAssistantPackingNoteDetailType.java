// XML binding for the PackingAssistantPackingNoteDetailType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteDetailType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "c", "cpd", "cpn", "dd", "dn", "r", "sn", "ta", "ui" })
public class PackingAssistantPackingNoteDetailType {

    // propOrder fixes the marshalled order as C, CPD, CPN, DD, DN, R, SN, TA, UI, whatever order
    // the setters are called in.
    @XmlElement(name = "C")
    protected PackingAssistantContainerType c;
    @XmlElement(name = "CPD")
    protected String cpd;
    @XmlElement(name = "CPN")
    protected Long cpn;
    @XmlElement(name = "DD")
    protected String dd;
    @XmlElement(name = "DN")
    protected Long dn;
    @XmlElement(name = "R")
    protected String r;
    @XmlElement(name = "SN")
    protected Integer sn;
    @XmlElement(name = "TA")
    protected String ta;
    @XmlElement(name = "UI")
    protected PackingAssistantUserInstructionsType ui;

    /**
     * @param value the C element
     */
    public void setC(PackingAssistantContainerType value) {
        this.c = value;
    }

    /**
     * @param value the CPD element
     */
    public void setCPD(String value) {
        this.cpd = value;
    }

    /**
     * @param value the CPN element
     */
    public void setCPN(long value) {
        // The setter takes a primitive, so once it is called CPN cannot go back to absent. Passing
        // 0 still writes an element.
        this.cpn = value;
    }

    /**
     * @param value the DD element
     */
    public void setDD(String value) {
        this.dd = value;
    }

    /**
     * @param value the DN element
     */
    public void setDN(long value) {
        // DN and SN behave the same way: the setter boxes the value, whereas a null field would
        // leave the element out.
        this.dn = value;
    }

    /**
     * @param value the R element
     */
    public void setR(String value) {
        this.r = value;
    }

    /**
     * @param value the SN element
     */
    public void setSN(int value) {
        this.sn = value;
    }

    /**
     * @param value the TA element
     */
    public void setTA(String value) {
        this.ta = value;
    }

    /**
     * @param value the UI element
     */
    public void setUI(PackingAssistantUserInstructionsType value) {
        this.ui = value;
    }
}
