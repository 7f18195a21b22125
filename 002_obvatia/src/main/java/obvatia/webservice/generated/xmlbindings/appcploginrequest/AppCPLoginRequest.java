// XML binding for the AppCPLoginRequest element.

package obvatia.webservice.generated.xmlbindings.appcploginrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPLoginRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pw", "ph", "un" })
@XmlRootElement(name = "AppCPLoginRequest")
public class AppCPLoginRequest {

    // The element names differ in case, PW and UN against Ph, and must match the incoming XML
    // exactly. propOrder uses the lower-case field names.
    @XmlElement(name = "PW")
    protected String pw;
    @XmlElement(name = "Ph")
    protected String ph;
    @XmlElement(name = "UN")
    protected String un;

    /**
     * @return the PW element
     */
    public String getPW() {
        return pw;
    }

    /**
     * @return the Ph element
     */
    public String getPh() {
        return ph;
    }

    /**
     * @return the UN element
     */
    public String getUN() {
        return un;
    }
}
