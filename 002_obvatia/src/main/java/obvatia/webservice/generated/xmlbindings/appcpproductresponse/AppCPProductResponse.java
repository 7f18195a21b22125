// XML binding for the AppCPProductResponse element.

package obvatia.webservice.generated.xmlbindings.appcpproductresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPProductResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "plp" })
@XmlRootElement(name = "AppCPProductResponse")
public class AppCPProductResponse {

    // Each list entry becomes one repeated PLP element, in list order. A null or empty list writes
    // no PLP element at all.
    @XmlElement(name = "PLP")
    protected List<PLP> plp;

    /**
     * Gets the live list of the PLP elements; changes to the list are changes of this object.
     *
     * @return the PLP elements, never null
     */
    public List<PLP> getPLP() {
        // The list is created on first call because there is no setter, so callers build the
        // response by adding to this live list.
        if (plp == null) {
            plp = new ArrayList<>();
        }
        return this.plp;
    }
}
