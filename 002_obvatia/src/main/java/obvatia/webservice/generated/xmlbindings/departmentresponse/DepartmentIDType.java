// XML binding for the DepartmentIDType element.

package obvatia.webservice.generated.xmlbindings.departmentresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentType;

/**
 * Java binding of the DepartmentIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "department", "departmentID" })
public class DepartmentIDType {

    // The field type comes from the departmentrequest package, so a change to that type also
    // changes this response element.
    @XmlElement(name = "Department")
    protected DepartmentType department;
    // Long stays null until set, and a null field is left out when marshalling. The long setter
    // can assign a value but never clear it.
    @XmlElement(name = "DepartmentID")
    protected Long departmentID;

    /**
     * @param value the Department element
     */
    public void setDepartment(DepartmentType value) {
        this.department = value;
    }

    /**
     * @param value the DepartmentID element
     */
    public void setDepartmentID(long value) {
        this.departmentID = value;
    }
}
