// XML binding for the DepartmentResponse element.

package obvatia.webservice.generated.xmlbindings.departmentresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DepartmentResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "departmentID" })
@XmlRootElement(name = "DepartmentResponse")
public class DepartmentResponse {

    @XmlElement(name = "DepartmentID")
    protected List<DepartmentIDType> departmentID;

    /**
     * Gets the live list of the DepartmentID elements; changes to the list are changes of this object.
     *
     * @return the DepartmentID elements, never null
     */
    public List<DepartmentIDType> getDepartmentID() {
        // The list is created on first access so callers can add to it directly. Under field
        // access, unmarshalling fills the field without calling this getter. An empty list writes
        // no DepartmentID elements.
        if (departmentID == null) {
            departmentID = new ArrayList<>();
        }
        return this.departmentID;
    }
}
