// XML binding for the EmployeeType element.

package obvatia.webservice.generated.xmlbindings.employeeresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the EmployeeType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateActive", "dateInactive", "email", "employeeFunctionCode", "employeeNumber", "faxNo", "mobileDeviceCode", "mobileNo", "name", "phoneNo", "plantCode", "reliefDriver", "remark", "searchName", "timestamp", "userName", "workSpot" })
public class EmployeeType {

    // The dateTime schema type makes JAXB write these calendars as xs:dateTime text. A time zone
    // appears only if the calendar has one set.
    @XmlElement(name = "DateActive")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateActive;
    @XmlElement(name = "DateInactive")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateInactive;
    @XmlElement(name = "Email")
    protected String email;
    @XmlElement(name = "EmployeeFunctionCode")
    protected String employeeFunctionCode;
    // Long rather than long keeps an unset number null, so the element is left out.
    // setEmployeeNumber boxes its primitive argument.
    @XmlElement(name = "EmployeeNumber")
    protected Long employeeNumber;
    @XmlElement(name = "FaxNo")
    protected String faxNo;
    @XmlElement(name = "MobileDeviceCode")
    protected String mobileDeviceCode;
    @XmlElement(name = "MobileNo")
    protected String mobileNo;
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "PhoneNo")
    protected String phoneNo;
    @XmlElement(name = "PlantCode")
    protected String plantCode;
    // ReliefDriver stays null until setReliefDriver is called. After that it can only be true or
    // false.
    @XmlElement(name = "ReliefDriver")
    protected Boolean reliefDriver;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "SearchName")
    protected String searchName;
    // This field is also marshalled as xs:dateTime.
    @XmlElement(name = "Timestamp")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;
    @XmlElement(name = "UserName")
    protected String userName;
    @XmlElement(name = "WorkSpot")
    protected String workSpot;

    /**
     * @param value the DateActive element
     */
    public void setDateActive(XMLGregorianCalendar value) {
        // The calendar reference is stored as given, not copied. Later changes to that calendar
        // object show up when this element is marshalled.
        this.dateActive = value;
    }

    /**
     * @param value the DateInactive element
     */
    public void setDateInactive(XMLGregorianCalendar value) {
        this.dateInactive = value;
    }

    /**
     * @param value the Email element
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * @param value the EmployeeFunctionCode element
     */
    public void setEmployeeFunctionCode(String value) {
        this.employeeFunctionCode = value;
    }

    /**
     * @param value the EmployeeNumber element
     */
    public void setEmployeeNumber(long value) {
        this.employeeNumber = value;
    }

    /**
     * @param value the FaxNo element
     */
    public void setFaxNo(String value) {
        this.faxNo = value;
    }

    /**
     * @param value the MobileDeviceCode element
     */
    public void setMobileDeviceCode(String value) {
        this.mobileDeviceCode = value;
    }

    /**
     * @param value the MobileNo element
     */
    public void setMobileNo(String value) {
        this.mobileNo = value;
    }

    /**
     * @param value the Name element
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * @param value the PhoneNo element
     */
    public void setPhoneNo(String value) {
        this.phoneNo = value;
    }

    /**
     * @param value the PlantCode element
     */
    public void setPlantCode(String value) {
        this.plantCode = value;
    }

    /**
     * @param value the ReliefDriver element
     */
    public void setReliefDriver(boolean value) {
        this.reliefDriver = value;
    }

    /**
     * @param value the Remark element
     */
    public void setRemark(String value) {
        this.remark = value;
    }

    /**
     * @param value the SearchName element
     */
    public void setSearchName(String value) {
        this.searchName = value;
    }

    /**
     * @param value the Timestamp element
     */
    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    /**
     * @param value the UserName element
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * @param value the WorkSpot element
     */
    public void setWorkSpot(String value) {
        this.workSpot = value;
    }
}
