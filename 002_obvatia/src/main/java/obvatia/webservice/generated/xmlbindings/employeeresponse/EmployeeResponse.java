// XML binding for the EmployeeResponse element.

package obvatia.webservice.generated.xmlbindings.employeeresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the EmployeeResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "employeeList" })
@XmlRootElement(name = "EmployeeResponse")
public class EmployeeResponse {

    // Each EmployeeList element in the document becomes one EmployeeType entry, in document order.
    @XmlElement(name = "EmployeeList")
    protected List<EmployeeType> employeeList;

    /**
     * Gets the live list of the EmployeeList elements; changes to the list are changes of this object.
     *
     * @return the EmployeeList elements, never null
     */
    public List<EmployeeType> getEmployeeList() {
        // The list is created lazily so the getter never returns null. Callers fill the response
        // by adding to the returned list.
        if (employeeList == null) {
            employeeList = new ArrayList<>();
        }
        return this.employeeList;
    }
}
