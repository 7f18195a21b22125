// XML binding for the NormStockAmountType element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the NormStockAmountType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "amount", "dayNumber" })
public class NormStockAmountType {

    // Both elements are optional with no default; getters return null when absent, and a null
    // passed to a setter leaves the element out when marshalled.
    @XmlElement(name = "Amount")
    protected BigInteger amount;
    @XmlElement(name = "DayNumber")
    protected BigInteger dayNumber;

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
     * @return the DayNumber element
     */
    public BigInteger getDayNumber() {
        return dayNumber;
    }

    /**
     * @param value the DayNumber element
     */
    public void setDayNumber(BigInteger value) {
        this.dayNumber = value;
    }
}
