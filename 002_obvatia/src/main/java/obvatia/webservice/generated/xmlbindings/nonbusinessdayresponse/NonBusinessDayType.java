// XML binding for the NonBusinessDayType element.

package obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the NonBusinessDayType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "closeStatus", "customerNumber", "date", "departmentNumber" })
public class NonBusinessDayType {

    // Only setters exist: the class is built in code and marshalled, and JAXB reads the fields
    // directly.
    @XmlElement(name = "CloseStatus")
    protected String closeStatus;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "Date")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;

    /**
     * @param value the CloseStatus element
     */
    public void setCloseStatus(String value) {
        this.closeStatus = value;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        // The long is autoboxed, so once set the element is always written. No setter can make it
        // absent again.
        this.customerNumber = value;
    }

    /**
     * @param value the Date element
     */
    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

    /**
     * @param value the DepartmentNumber element
     */
    public void setDepartmentNumber(long value) {
        this.departmentNumber = value;
    }
}
