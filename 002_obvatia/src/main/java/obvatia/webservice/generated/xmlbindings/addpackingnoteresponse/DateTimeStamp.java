// XML binding for the DateTimeStamp element.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DateTimeStamp XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "day", "hours", "milliseconds", "minutes", "month", "seconds", "year" })
public class DateTimeStamp {

    // This binding is write-only: fill the parts with the setters before marshalling, and any part
    // left null is omitted from the XML. It is a different class from the DateTimeStamp in
    // abswebgenerictypes, so values must be copied between them part by part.
    @XmlElement(name = "Day")
    protected BigInteger day;
    @XmlElement(name = "Hours")
    protected BigInteger hours;
    @XmlElement(name = "Milliseconds")
    protected BigInteger milliseconds;
    @XmlElement(name = "Minutes")
    protected BigInteger minutes;
    @XmlElement(name = "Month")
    protected BigInteger month;
    @XmlElement(name = "Seconds")
    protected BigInteger seconds;
    // No range check is made: setMonth(BigInteger.valueOf(13)) is written as 13.
    @XmlElement(name = "Year")
    protected BigInteger year;

    /**
     * @param value the Day element
     */
    public void setDay(BigInteger value) {
        this.day = value;
    }

    /**
     * @param value the Hours element
     */
    public void setHours(BigInteger value) {
        this.hours = value;
    }

    /**
     * @param value the Milliseconds element
     */
    public void setMilliseconds(BigInteger value) {
        this.milliseconds = value;
    }

    /**
     * @param value the Minutes element
     */
    public void setMinutes(BigInteger value) {
        this.minutes = value;
    }

    /**
     * @param value the Month element
     */
    public void setMonth(BigInteger value) {
        this.month = value;
    }

    /**
     * @param value the Seconds element
     */
    public void setSeconds(BigInteger value) {
        this.seconds = value;
    }

    /**
     * @param value the Year element
     */
    public void setYear(BigInteger value) {
        this.year = value;
    }
}
