// XML binding for the BusinessHoursType element.

package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

/**
 * Java binding of the BusinessHoursType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "businessHoursDay", "endTime", "startTime" })
public class BusinessHoursType {

    // All three elements may be missing. A null field is left out when marshalling, and each
    // getter returns null rather than a default.
    @XmlElement(name = "BusinessHoursDay")
    protected BigInteger businessHoursDay;
    // TimeType is shared with the break times of DeliveryPointType in this package.
    @XmlElement(name = "EndTime")
    protected TimeType endTime;
    @XmlElement(name = "StartTime")
    protected TimeType startTime;

    /**
     * @return the BusinessHoursDay element
     */
    public BigInteger getBusinessHoursDay() {
        return businessHoursDay;
    }

    /**
     * @param value the BusinessHoursDay element
     */
    public void setBusinessHoursDay(BigInteger value) {
        this.businessHoursDay = value;
    }

    /**
     * @return the EndTime element
     */
    public TimeType getEndTime() {
        return endTime;
    }

    /**
     * @param value the EndTime element
     */
    public void setEndTime(TimeType value) {
        this.endTime = value;
    }

    /**
     * @return the StartTime element
     */
    public TimeType getStartTime() {
        return startTime;
    }

    /**
     * @param value the StartTime element
     */
    public void setStartTime(TimeType value) {
        this.startTime = value;
    }
}
