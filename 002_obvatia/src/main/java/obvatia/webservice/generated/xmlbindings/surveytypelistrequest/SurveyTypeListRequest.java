// XML binding for the SurveyTypeListRequest element.

package obvatia.webservice.generated.xmlbindings.surveytypelistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the SurveyTypeListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "activeOnly" })
@XmlRootElement(name = "SurveyTypeListRequest")
public class SurveyTypeListRequest {

    // With field access the unmarshaller writes this field directly; the class has no setter.
    @XmlElement(name = "ActiveOnly")
    protected Boolean activeOnly;

    /**
     * @return the ActiveOnly element, or false when it is absent
     */
    public boolean isActiveOnly() {
        // An absent element reads as false, the same as an explicit false; only isSetActiveOnly
        // tells the two apart.
        if (activeOnly == null) {
            return false;
        }
        return activeOnly;
    }

    /**
     * @return true if the ActiveOnly element is present
     */
    public boolean isSetActiveOnly() {
        return (this.activeOnly != null);
    }
}
