// XML binding for the StandardDeliveryAmountDetailsType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryAmountDetailsType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "instructions", "itemNumber", "quantity" })
public class StandardDeliveryAmountDetailsType {

    // Instructions here is plain text, unlike the Instructions lists in StandardDeliveryAmountType
    // and the instructionrequest StandardDeliveryLineType.
    @XmlElement(name = "Instructions")
    protected String instructions;
    @XmlElement(name = "ItemNumber")
    protected Long itemNumber;
    @XmlElement(name = "Quantity")
    protected BigInteger quantity;

    /**
     * @return the Instructions element
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * @return the ItemNumber element, or 0 when it is absent
     */
    public long getItemNumber() {
        // The check is needed because unboxing null would throw. ItemNumber has no isSet method,
        // so an absent value and 0 both read as 0.
        if (itemNumber == null) {
            return 0;
        }
        return itemNumber;
    }

    /**
     * @return the Quantity element
     */
    public BigInteger getQuantity() {
        return quantity;
    }

    /**
     * @return true if the Instructions element is present
     */
    public boolean isSetInstructions() {
        return (this.instructions != null);
    }

    /**
     * @return true if the Quantity element is present
     */
    public boolean isSetQuantity() {
        return (this.quantity != null);
    }
}
