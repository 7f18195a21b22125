// XML binding for the EmployeeFunctionListRequest element.

package obvatia.webservice.generated.xmlbindings.employeefunctionlistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the EmployeeFunctionListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "onlyActive" })
@XmlRootElement(name = "EmployeeFunctionListRequest")
public class EmployeeFunctionListRequest {

    // Boolean is used so that an absent OnlyActive element stays distinguishable from an explicit
    // false.
    @XmlElement(name = "OnlyActive")
    protected Boolean onlyActive;

    /**
     * @return the OnlyActive element, or false when it is absent
     */
    public boolean isOnlyActive() {
        // An absent element reads as false, the same as an explicit false. Callers who need the
        // difference check isSetOnlyActive first.
        if (onlyActive == null) {
            return false;
        }
        return onlyActive;
    }

    /**
     * @return true if the OnlyActive element is present
     */
    public boolean isSetOnlyActive() {
        return (this.onlyActive != null);
    }
}
