// XML binding for the DEP element.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DEP XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ccp", "depd", "depid", "depnr" })
public class DEP {

    // CCP children are written first, then DEPD, DEPID and DEPNR. This follows propOrder, so
    // reordering that array changes the element order on the wire.
    @XmlElement(name = "CCP")
    protected List<CCP> ccp;
    @XmlElement(name = "DEPD")
    protected String depd;
    @XmlElement(name = "DEPID")
    protected BigInteger depid;
    @XmlElement(name = "DEPNR")
    protected BigInteger depnr;

    /**
     * Gets the live list of the CCP elements; changes to the list are changes of this object.
     *
     * @return the CCP elements, never null
     */
    public List<CCP> getCCP() {
        // Created lazily, so a DEP with no CCP entries writes no CCP elements.
        if (ccp == null) {
            ccp = new ArrayList<>();
        }
        return this.ccp;
    }

    /**
     * @param value the DEPD element
     */
    public void setDEPD(String value) {
        this.depd = value;
    }

    /**
     * @param value the DEPID element
     */
    public void setDEPID(BigInteger value) {
        this.depid = value;
    }

    /**
     * @param value the DEPNR element
     */
    public void setDEPNR(BigInteger value) {
        this.depnr = value;
    }
}
