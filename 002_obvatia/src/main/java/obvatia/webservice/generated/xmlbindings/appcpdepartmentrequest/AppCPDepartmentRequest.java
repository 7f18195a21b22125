// XML binding for the AppCPDepartmentRequest element.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the AppCPDepartmentRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cid", "dl", "wu" })
@XmlRootElement(name = "AppCPDepartmentRequest")
public class AppCPDepartmentRequest {

    // JAXB sets these fields from the incoming XML. Any absent element leaves its field null, so
    // callers of these getters must check for null.
    @XmlElement(name = "CID")
    protected BigInteger cid;
    @XmlElement(name = "DL")
    protected DateTimeStamp dl;
    @XmlElement(name = "WU")
    protected BigInteger wu;

    /**
     * @return the CID element
     */
    public BigInteger getCID() {
        return cid;
    }

    /**
     * @return the DL element
     */
    public DateTimeStamp getDL() {
        return dl;
    }

    /**
     * @return the WU element
     */
    public BigInteger getWU() {
        return wu;
    }
}
