// XML binding for the NonBusinessDayRequest element.

package obvatia.webservice.generated.xmlbindings.nonbusinessdayrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the NonBusinessDayRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "closeStatus", "customerNumber", "departmentNumber", "endDate", "startDate" })
@XmlRootElement(name = "NonBusinessDayRequest")
public class NonBusinessDayRequest {

    @XmlElement(name = "CloseStatus")
    protected String closeStatus;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;
    // Mapped as xs:dateTime, so the value keeps its time of day. Its time zone may be undefined if
    // the XML gave none. Null when absent.
    @XmlElement(name = "EndDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    @XmlElement(name = "StartDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;

    /**
     * @return the CloseStatus element
     */
    public String getCloseStatus() {
        return closeStatus;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent reads as 0. Unlike DepartmentNumber, there is no isSet method for it.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DepartmentNumber element, or 0 when it is absent
     */
    public long getDepartmentNumber() {
        // Returns 0 when absent. Call isSetDepartmentNumber first to tell a missing department
        // from department 0.
        if (departmentNumber == null) {
            return 0;
        }
        return departmentNumber;
    }

    /**
     * @return the EndDate element
     */
    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    /**
     * @return the StartDate element
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * @return true if the DepartmentNumber element is present
     */
    public boolean isSetDepartmentNumber() {
        return (this.departmentNumber != null);
    }
}
