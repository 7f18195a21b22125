// XML binding for the WearerEmployment element.

package obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerEmployment XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "endDateChange", "sequenceNumber", "wearerNumber" })
public class WearerEmployment {

    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    // Several EndDateChange entries may follow CustomerNumber. getEndDateChange gives them in
    // document order, and an empty list when none are sent.
    @XmlElement(name = "EndDateChange")
    protected List<EndDateChange> endDateChange;
    // SequenceNumber is a BigInteger, so any integer the XML carries fits. Unlike the two numbers
    // beside it, it stays null when absent.
    @XmlElement(name = "SequenceNumber")
    protected BigInteger sequenceNumber;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber reads as 0, the same as one sent as 0.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * Gets the live list of the EndDateChange elements; changes to the list are changes of this object.
     *
     * @return the EndDateChange elements, never null
     */
    public List<EndDateChange> getEndDateChange() {
        if (endDateChange == null) {
            endDateChange = new ArrayList<>();
        }
        return this.endDateChange;
    }

    /**
     * @return the SequenceNumber element
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return the WearerNumber element, or 0 when it is absent
     */
    public long getWearerNumber() {
        if (wearerNumber == null) {
            return 0;
        }
        return wearerNumber;
    }
}
