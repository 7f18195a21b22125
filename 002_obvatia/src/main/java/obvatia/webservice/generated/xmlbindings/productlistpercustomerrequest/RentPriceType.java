// XML binding for the RentPriceType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the RentPriceType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "changesPerWeek", "invoiceFrequencyNumber", "rentPrice", "startDate", "typeOfRent" })
public class RentPriceType {

    // The BigInteger fields have no default; their getters return null when the element is absent,
    // unlike getRentPrice.
    @XmlElement(name = "ChangesPerWeek")
    protected BigInteger changesPerWeek;
    @XmlElement(name = "InvoiceFrequencyNumber")
    protected BigInteger invoiceFrequencyNumber;
    @XmlElement(name = "RentPrice")
    protected Double rentPrice;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "TypeOfRent")
    protected BigInteger typeOfRent;

    /**
     * @return the ChangesPerWeek element
     */
    public BigInteger getChangesPerWeek() {
        return changesPerWeek;
    }

    /**
     * @return the InvoiceFrequencyNumber element
     */
    public BigInteger getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    /**
     * @return the RentPrice element, or 0.0 when it is absent
     */
    public double getRentPrice() {
        // Unboxing a null Double would throw NullPointerException, so an absent RentPrice is
        // returned as 0.0, the same as a stated zero price.
        if (rentPrice == null) {
            return 0.0;
        }
        return rentPrice;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @return the TypeOfRent element
     */
    public BigInteger getTypeOfRent() {
        return typeOfRent;
    }
}
