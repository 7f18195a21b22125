// XML binding for the AppCPLoginResponse element.

package obvatia.webservice.generated.xmlbindings.appcploginresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPLoginResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "adt", "c", "em", "ls", "mqv", "mqw", "ph", "wm", "wu" })
@XmlRootElement(name = "AppCPLoginResponse")
public class AppCPLoginResponse {

    // Mixed-case element names such as Em and Ph must stay exactly as written. Every field starts
    // null, and its element is omitted until a setter assigns a non-null value.
    @XmlElement(name = "ADT")
    protected BigInteger adt;
    // C repeats, with one element per CustType in the list. Following propOrder, these are written
    // after ADT and before Em.
    @XmlElement(name = "C")
    protected List<CustType> c;
    @XmlElement(name = "Em")
    protected String em;
    @XmlElement(name = "LS")
    protected BigInteger ls;
    @XmlElement(name = "MQV")
    protected BigInteger mqv;
    @XmlElement(name = "MQW")
    protected BigInteger mqw;
    @XmlElement(name = "Ph")
    protected String ph;
    @XmlElement(name = "WM")
    protected String wm;
    @XmlElement(name = "WU")
    protected BigInteger wu;

    /**
     * @param value the ADT element
     */
    public void setADT(BigInteger value) {
        this.adt = value;
    }

    /**
     * Gets the live list of the C elements; changes to the list are changes of this object.
     *
     * @return the C elements, never null
     */
    public List<CustType> getC() {
        // Created lazily so callers can add CustType entries directly. There is no setter to
        // replace the list.
        if (c == null) {
            c = new ArrayList<>();
        }
        return this.c;
    }

    /**
     * @param value the Em element
     */
    public void setEm(String value) {
        this.em = value;
    }

    /**
     * @param value the LS element
     */
    public void setLS(BigInteger value) {
        this.ls = value;
    }

    /**
     * @param value the MQV element
     */
    public void setMQV(BigInteger value) {
        this.mqv = value;
    }

    /**
     * @param value the MQW element
     */
    public void setMQW(BigInteger value) {
        this.mqw = value;
    }

    /**
     * @param value the Ph element
     */
    public void setPh(String value) {
        this.ph = value;
    }

    /**
     * @param value the WM element
     */
    public void setWM(String value) {
        this.wm = value;
    }

    /**
     * @param value the WU element
     */
    public void setWU(BigInteger value) {
        this.wu = value;
    }
}
