// XML binding for the AppCPDepartmentResponse element.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AppCPDepartmentResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dep", "plp" })
@XmlRootElement(name = "AppCPDepartmentResponse")
public class AppCPDepartmentResponse {

    // propOrder writes all DEP elements before all PLP elements, whatever order items were added
    // to the two lists.
    @XmlElement(name = "DEP")
    protected List<DEP> dep;
    @XmlElement(name = "PLP")
    protected List<PLP> plp;

    /**
     * Gets the live list of the DEP elements; changes to the list are changes of this object.
     *
     * @return the DEP elements, never null
     */
    public List<DEP> getDEP() {
        if (dep == null) {
            dep = new ArrayList<>();
        }
        return this.dep;
    }

    /**
     * Gets the live list of the PLP elements; changes to the list are changes of this object.
     *
     * @return the PLP elements, never null
     */
    public List<PLP> getPLP() {
        // Both lists start null and are created on first access. An untouched list writes no
        // elements.
        if (plp == null) {
            plp = new ArrayList<>();
        }
        return this.plp;
    }
}
