// XML binding for the AppCPCustDateRequest element.

package obvatia.webservice.generated.xmlbindings.appcpcustdaterequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPCustDateRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cid", "wu" })
@XmlRootElement(name = "AppCPCustDateRequest")
public class AppCPCustDateRequest {

    // Only getters exist because unmarshalling fills these fields directly. BigInteger holds any
    // integer the XML carries, and an absent element leaves null.
    @XmlElement(name = "CID")
    protected BigInteger cid;
    @XmlElement(name = "WU")
    protected BigInteger wu;

    /**
     * @return the CID element
     */
    public BigInteger getCID() {
        return cid;
    }

    /**
     * @return the WU element
     */
    public BigInteger getWU() {
        return wu;
    }
}
