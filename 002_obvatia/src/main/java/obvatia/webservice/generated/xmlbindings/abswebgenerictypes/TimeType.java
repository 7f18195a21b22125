// XML binding for the TimeType element.

package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the TimeType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "hours", "minutes" })
public class TimeType {

    // There are only hours and minutes, with no seconds element. Either may be null when absent,
    // and neither is range-checked, so 24:75 is kept as given.
    @XmlElement(name = "Hours")
    protected BigInteger hours;
    @XmlElement(name = "Minutes")
    protected BigInteger minutes;

    /**
     * @return the Hours element
     */
    public BigInteger getHours() {
        return hours;
    }

    /**
     * @param value the Hours element
     */
    public void setHours(BigInteger value) {
        this.hours = value;
    }

    /**
     * @return the Minutes element
     */
    public BigInteger getMinutes() {
        return minutes;
    }

    /**
     * @param value the Minutes element
     */
    public void setMinutes(BigInteger value) {
        this.minutes = value;
    }
}
