// XML binding for the DeliveryStopType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the DeliveryStopType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "endDate", "endWeek", "endYear", "returnWeek", "standardDeliveryLine", "startDate", "startWeek", "startYear", "stopRent", "yearlyStartWeek", "yearlyStopWeek" })
public class DeliveryStopType {

    // Field names must match the entries in propOrder. JAXB rejects the context when propOrder
    // names a field that does not exist.
    @XmlElement(name = "EndDate")
    protected DateTimeStamp endDate;
    @XmlElement(name = "EndWeek")
    protected Integer endWeek;
    @XmlElement(name = "EndYear")
    protected Integer endYear;
    @XmlElement(name = "ReturnWeek")
    protected Integer returnWeek;
    // This is the StandardDeliveryLineType of this package. The same-named classes in other
    // binding packages carry different elements.
    @XmlElement(name = "StandardDeliveryLine")
    protected StandardDeliveryLineType standardDeliveryLine;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "StartWeek")
    protected Integer startWeek;
    @XmlElement(name = "StartYear")
    protected Integer startYear;
    @XmlElement(name = "StopRent")
    protected Boolean stopRent;
    @XmlElement(name = "YearlyStartWeek")
    protected Integer yearlyStartWeek;
    @XmlElement(name = "YearlyStopWeek")
    protected Integer yearlyStopWeek;

    /**
     * @return the EndDate element
     */
    public DateTimeStamp getEndDate() {
        return endDate;
    }

    /**
     * @return the EndWeek element, or 0 when it is absent
     */
    public int getEndWeek() {
        // Unboxing null would throw, so absent weeks and years read as 0. Check the isSet method
        // first when 0 could be a real week or year.
        if (endWeek == null) {
            return 0;
        }
        return endWeek;
    }

    /**
     * @return the EndYear element, or 0 when it is absent
     */
    public int getEndYear() {
        if (endYear == null) {
            return 0;
        }
        return endYear;
    }

    /**
     * @return the ReturnWeek element, or 0 when it is absent
     */
    public int getReturnWeek() {
        if (returnWeek == null) {
            return 0;
        }
        return returnWeek;
    }

    /**
     * @return the StandardDeliveryLine element
     */
    public StandardDeliveryLineType getStandardDeliveryLine() {
        return standardDeliveryLine;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @return the StartWeek element, or 0 when it is absent
     */
    public int getStartWeek() {
        if (startWeek == null) {
            return 0;
        }
        return startWeek;
    }

    /**
     * @return the StartYear element, or 0 when it is absent
     */
    public int getStartYear() {
        if (startYear == null) {
            return 0;
        }
        return startYear;
    }

    /**
     * @return the StopRent element, or false when it is absent
     */
    public boolean isStopRent() {
        // An absent StopRent reads as false, the same as an explicit false. StopRent has no isSet
        // method.
        if (stopRent == null) {
            return false;
        }
        return stopRent;
    }

    /**
     * @return the YearlyStartWeek element, or 0 when it is absent
     */
    public int getYearlyStartWeek() {
        if (yearlyStartWeek == null) {
            return 0;
        }
        return yearlyStartWeek;
    }

    /**
     * @return the YearlyStopWeek element, or 0 when it is absent
     */
    public int getYearlyStopWeek() {
        if (yearlyStopWeek == null) {
            return 0;
        }
        return yearlyStopWeek;
    }

    /**
     * @return true if the EndDate element is present
     */
    public boolean isSetEndDate() {
        return (this.endDate != null);
    }

    /**
     * @return true if the EndWeek element is present
     */
    public boolean isSetEndWeek() {
        return (this.endWeek != null);
    }

    /**
     * @return true if the EndYear element is present
     */
    public boolean isSetEndYear() {
        return (this.endYear != null);
    }

    /**
     * @return true if the ReturnWeek element is present
     */
    public boolean isSetReturnWeek() {
        return (this.returnWeek != null);
    }

    /**
     * @return true if the StartDate element is present
     */
    public boolean isSetStartDate() {
        return (this.startDate != null);
    }

    /**
     * @return true if the StartWeek element is present
     */
    public boolean isSetStartWeek() {
        return (this.startWeek != null);
    }

    /**
     * @return true if the StartYear element is present
     */
    public boolean isSetStartYear() {
        return (this.startYear != null);
    }

    /**
     * @return true if the YearlyStartWeek element is present
     */
    public boolean isSetYearlyStartWeek() {
        return (this.yearlyStartWeek != null);
    }

    /**
     * @return true if the YearlyStopWeek element is present
     */
    public boolean isSetYearlyStopWeek() {
        return (this.yearlyStopWeek != null);
    }
}
