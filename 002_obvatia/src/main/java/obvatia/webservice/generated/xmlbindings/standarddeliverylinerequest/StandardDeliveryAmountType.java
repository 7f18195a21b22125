// XML binding for the StandardDeliveryAmountType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryAmountType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "amount", "dayNumber", "instructions" })
public class StandardDeliveryAmountType {

    // BigInteger follows xs:integer and has no size limit. Calling setAmount(null) makes the
    // element absent again on marshalling.
    @XmlElement(name = "Amount")
    protected BigInteger amount;
    @XmlElement(name = "DayNumber")
    protected Integer dayNumber;
    @XmlElement(name = "Instructions")
    protected List<StandardDeliveryAmountDetailsType> instructions;

    /**
     * @return the Amount element
     */
    public BigInteger getAmount() {
        return amount;
    }

    /**
     * @param value the Amount element
     */
    public void setAmount(BigInteger value) {
        this.amount = value;
    }

    /**
     * @return the DayNumber element, or 0 when it is absent
     */
    public int getDayNumber() {
        if (dayNumber == null) {
            return 0;
        }
        return dayNumber;
    }

    /**
     * @param value the DayNumber element
     */
    public void setDayNumber(int value) {
        // The setter takes an int, so after the first call DayNumber is always written. Absent and
        // 0 differ only until that first call.
        this.dayNumber = value;
    }

    /**
     * Gets the live list of the Instructions elements; changes to the list are changes of this object.
     *
     * @return the Instructions elements, never null
     */
    public List<StandardDeliveryAmountDetailsType> getInstructions() {
        // Holds nested Instructions detail entries. The list is created on the first call and kept
        // for later calls.
        if (instructions == null) {
            instructions = new ArrayList<>();
        }
        return this.instructions;
    }
}
