// XML binding for the AppCPProductRequest element.

package obvatia.webservice.generated.xmlbindings.appcpproductrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the AppCPProductRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cp", "dl", "wu" })
@XmlRootElement(name = "AppCPProductRequest")
public class AppCPProductRequest {

    // JAXB reads and writes these fields directly because of FIELD access. propOrder lists the
    // Java field names, not the element names, so renaming a field means editing propOrder too.
    @XmlElement(name = "CP")
    protected String cp;
    @XmlElement(name = "DL")
    protected DateTimeStamp dl;
    @XmlElement(name = "WU")
    protected Long wu;

    /**
     * @return the CP element
     */
    public String getCP() {
        return cp;
    }

    /**
     * @return the DL element
     */
    public DateTimeStamp getDL() {
        return dl;
    }

    /**
     * @return the WU element, or 0 when it is absent
     */
    public long getWU() {
        // The null check must come first, because unboxing a null Long throws
        // NullPointerException. An absent WU and a WU sent as 0 look the same to callers.
        if (wu == null) {
            return 0;
        }
        return wu;
    }
}
