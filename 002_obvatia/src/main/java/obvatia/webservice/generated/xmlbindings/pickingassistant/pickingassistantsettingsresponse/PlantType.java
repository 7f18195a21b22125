// XML binding for the PlantType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PlantType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "c", "pid", "pn", "s", "st", "zip" })
public class PlantType {

    // Every field is a wrapper or a String. An unset field stays null, and its element is left out
    // of the output rather than written as empty or zero.
    @XmlElement(name = "C")
    protected String c;
    @XmlElement(name = "PID")
    protected Long pid;
    @XmlElement(name = "PN")
    protected String pn;
    @XmlElement(name = "S")
    protected String s;
    @XmlElement(name = "ST")
    protected String st;
    @XmlElement(name = "ZIP")
    protected String zip;

    /**
     * @param value the C element
     */
    public void setC(String value) {
        this.c = value;
    }

    /**
     * @param value the PID element
     */
    public void setPID(long value) {
        // The long argument is boxed, so PID cannot be cleared back to absent through this setter.
        this.pid = value;
    }

    /**
     * @param value the PN element
     */
    public void setPN(String value) {
        this.pn = value;
    }

    /**
     * @param value the S element
     */
    public void setS(String value) {
        this.s = value;
    }

    /**
     * @param value the ST element
     */
    public void setST(String value) {
        this.st = value;
    }

    /**
     * @param value the ZIP element
     */
    public void setZIP(String value) {
        this.zip = value;
    }
}
