// XML binding for the CCP element.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CCP XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cpct", "cpd", "cpid", "cpnr" })
public class CCP {

    // This class is only reachable through DEP.getCCP. Renaming a field without updating propOrder
    // makes JAXB context creation fail.
    @XmlElement(name = "CPCT")
    protected BigInteger cpct;
    @XmlElement(name = "CPD")
    protected String cpd;
    @XmlElement(name = "CPID")
    protected BigInteger cpid;
    @XmlElement(name = "CPNR")
    protected BigInteger cpnr;

    /**
     * @param value the CPCT element
     */
    public void setCPCT(BigInteger value) {
        this.cpct = value;
    }

    /**
     * @param value the CPD element
     */
    public void setCPD(String value) {
        this.cpd = value;
    }

    /**
     * @param value the CPID element
     */
    public void setCPID(BigInteger value) {
        this.cpid = value;
    }

    /**
     * @param value the CPNR element
     */
    public void setCPNR(BigInteger value) {
        this.cpnr = value;
    }
}
