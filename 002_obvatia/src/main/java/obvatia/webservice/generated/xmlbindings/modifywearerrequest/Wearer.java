// XML binding for the Wearer element.

package obvatia.webservice.generated.xmlbindings.modifywearerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the Wearer XML type: the wearer to modify, named by customer and wearer number; absent or empty values keep the stored ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerEmployeeNumber", "customerNumber", "dateActive", "dateInactive", "dummyForPool", "emblemName", "firstName", "fullName", "gender", "remark", "searchName", "wearerEmployment", "wearerNumber" })
public class Wearer {

    // Field names must match the propOrder entries exactly, or building the JAXB context fails.
    // propOrder also fixes the element order on marshalling.
    @XmlElement(name = "CustomerEmployeeNumber")
    protected String customerEmployeeNumber;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "DummyForPool")
    protected Boolean dummyForPool;
    @XmlElement(name = "EmblemName")
    protected String emblemName;
    @XmlElement(name = "FirstName")
    protected String firstName;
    @XmlElement(name = "FullName")
    protected String fullName;
    @XmlElement(name = "Gender")
    protected String gender;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "SearchName")
    protected String searchName;
    @XmlElement(name = "WearerEmployment")
    protected List<WearerEmployment> wearerEmployment;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;

    /**
     * @return the CustomerEmployeeNumber element
     */
    public String getCustomerEmployeeNumber() {
        return customerEmployeeNumber;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent and 0 both read as 0, so a caller cannot tell a missing customer number from a
        // zero one.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the DummyForPool element
     */
    public Boolean isDummyForPool() {
        return dummyForPool;
    }

    /**
     * @return true if the DummyForPool element is present
     */
    public boolean isSetDummyForPool() {
        // Lets a caller test for DummyForPool without handling the null that isDummyForPool
        // returns when it is absent.
        return (this.dummyForPool != null);
    }

    /**
     * @return the EmblemName element
     */
    public String getEmblemName() {
        return emblemName;
    }

    /**
     * @return the FirstName element
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return the FullName element
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return the Gender element
     */
    public String getGender() {
        return gender;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the SearchName element
     */
    public String getSearchName() {
        return searchName;
    }

    /**
     * Gets the live list of the WearerEmployment elements; changes to the list are changes of this object.
     *
     * @return the WearerEmployment elements, never null
     */
    public List<WearerEmployment> getWearerEmployment() {
        // Created on first call. JAXB adds the WearerEmployment elements in document order, and an
        // absent element yields an empty list.
        if (wearerEmployment == null) {
            wearerEmployment = new ArrayList<>();
        }
        return this.wearerEmployment;
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
        // Same rule as getCustomerNumber: 0 for absent. No isSet method exists for WearerNumber.
        if (wearerNumber == null) {
            return 0;
        }
        return wearerNumber;
    }
}
