// XML binding for the PackingAssistantRouteChangeType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantRouteChangeType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "d", "fd", "qc", "qn", "qp", "rcid", "rnr" })
public class PackingAssistantRouteChangeType {

    // Elements marshal in the propOrder sequence D, FD, QC, QN, QP, RCID, RNR.
    @XmlElement(name = "D")
    protected String d;
    @XmlElement(name = "FD")
    protected String fd;
    // QC, QN and QP are unbounded BigInteger values, unlike the fixed-width RCID (long) and RNR
    // (int).
    @XmlElement(name = "QC")
    protected BigInteger qc;
    @XmlElement(name = "QN")
    protected BigInteger qn;
    @XmlElement(name = "QP")
    protected BigInteger qp;
    @XmlElement(name = "RCID")
    protected Long rcid;
    @XmlElement(name = "RNR")
    protected Integer rnr;

    /**
     * @param value the D element
     */
    public void setD(String value) {
        this.d = value;
    }

    /**
     * @param value the FD element
     */
    public void setFD(String value) {
        this.fd = value;
    }

    /**
     * @param value the QC element
     */
    public void setQC(BigInteger value) {
        // Passing null clears QC so the element is left out. RCID and RNR take primitives and
        // cannot be cleared that way.
        this.qc = value;
    }

    /**
     * @param value the QN element
     */
    public void setQN(BigInteger value) {
        this.qn = value;
    }

    /**
     * @param value the QP element
     */
    public void setQP(BigInteger value) {
        this.qp = value;
    }

    /**
     * @param value the RCID element
     */
    public void setRCID(long value) {
        this.rcid = value;
    }

    /**
     * @param value the RNR element
     */
    public void setRNR(int value) {
        this.rnr = value;
    }
}
