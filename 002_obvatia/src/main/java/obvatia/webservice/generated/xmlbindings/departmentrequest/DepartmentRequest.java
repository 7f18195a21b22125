// XML binding for the DepartmentRequest element.

package obvatia.webservice.generated.xmlbindings.departmentrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DepartmentRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "department" })
@XmlRootElement(name = "DepartmentRequest")
public class DepartmentRequest {

    // Several departments may arrive per request. JAXB fills this field directly, so it stays null
    // when no Department element arrived.
    @XmlElement(name = "Department")
    protected List<DepartmentType> department;

    /**
     * Gets the live list of the Department elements; changes to the list are changes of this object.
     *
     * @return the Department elements, never null
     */
    public List<DepartmentType> getDepartment() {
        // Created on demand, so callers always get a live list to read or fill.
        if (department == null) {
            department = new ArrayList<>();
        }
        return this.department;
    }
}
