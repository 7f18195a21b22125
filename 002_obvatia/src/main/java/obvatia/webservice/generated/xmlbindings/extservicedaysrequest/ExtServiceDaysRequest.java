// XML binding for the ExtServiceDaysRequest element.

package obvatia.webservice.generated.xmlbindings.extservicedaysrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ExtServiceDaysRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "extServiceDays" })
@XmlRootElement(name = "ExtServiceDaysRequest")
public class ExtServiceDaysRequest {

    // This is a single optional element. The field stays null when ExtServiceDays is absent from
    // the document.
    @XmlElement(name = "ExtServiceDays")
    protected ExtServiceDaysType extServiceDays;

    /**
     * @return the ExtServiceDays element
     */
    public ExtServiceDaysType getExtServiceDays() {
        // This returns null in that case, unlike the list getters, so callers must check before
        // use.
        return extServiceDays;
    }
}
