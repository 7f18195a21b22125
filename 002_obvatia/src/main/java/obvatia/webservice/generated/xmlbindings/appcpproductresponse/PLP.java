// XML binding for the PLP element.

package obvatia.webservice.generated.xmlbindings.appcpproductresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PLP XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ad", "fmd", "fmid", "lo", "mq", "o", "pd", "pid", "sd", "sid" })
public class PLP {

    // This type has setters only, because it is filled here and marshalled out. Any field left
    // null is left out of the XML. propOrder fixes the element order whatever order the setters
    // are called in. The integer fields are BigInteger, so whole numbers of any size fit without
    // overflow.
    @XmlElement(name = "AD")
    protected BigInteger ad;
    @XmlElement(name = "FMD")
    protected String fmd;
    @XmlElement(name = "FMID")
    protected BigInteger fmid;
    @XmlElement(name = "LO")
    protected BigInteger lo;
    @XmlElement(name = "MQ")
    protected BigInteger mq;
    @XmlElement(name = "O")
    protected BigInteger o;
    @XmlElement(name = "PD")
    protected String pd;
    @XmlElement(name = "PID")
    protected BigInteger pid;
    @XmlElement(name = "SD")
    protected String sd;
    @XmlElement(name = "SID")
    protected BigInteger sid;

    /**
     * @param value the AD element
     */
    public void setAD(BigInteger value) {
        // Passing null removes AD from the output.
        this.ad = value;
    }

    /**
     * @param value the FMD element
     */
    public void setFMD(String value) {
        this.fmd = value;
    }

    /**
     * @param value the FMID element
     */
    public void setFMID(BigInteger value) {
        this.fmid = value;
    }

    /**
     * @param value the LO element
     */
    public void setLO(BigInteger value) {
        this.lo = value;
    }

    /**
     * @param value the MQ element
     */
    public void setMQ(BigInteger value) {
        this.mq = value;
    }

    /**
     * @param value the O element
     */
    public void setO(BigInteger value) {
        this.o = value;
    }

    /**
     * @param value the PD element
     */
    public void setPD(String value) {
        this.pd = value;
    }

    /**
     * @param value the PID element
     */
    public void setPID(BigInteger value) {
        this.pid = value;
    }

    /**
     * @param value the SD element
     */
    public void setSD(String value) {
        this.sd = value;
    }

    /**
     * @param value the SID element
     */
    public void setSID(BigInteger value) {
        this.sid = value;
    }
}
