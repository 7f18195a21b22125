// XML binding for the BillingCommentType element.

package obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the BillingCommentType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "description", "endDate", "startDate", "type" })
public class BillingCommentType {

    // Repeated element. Each list entry becomes one Description element, written in list order.
    @XmlElement(name = "Description")
    protected List<String> description;
    // EndDate, StartDate and Type have getters but no setters in this class. They get values
    // through the fields, which JAXB fills directly under FIELD access when unmarshalling.
    @XmlElement(name = "EndDate")
    protected DateTimeStamp endDate;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "Type")
    protected BigInteger type;

    /**
     * Gets the live list of the Description elements; changes to the list are changes of this object.
     *
     * @return the Description elements, never null
     */
    public List<String> getDescription() {
        // Lazy creation spares callers a null check. Content is added through the returned list,
        // since there is no setter.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    /**
     * @return the EndDate element
     */
    public DateTimeStamp getEndDate() {
        return endDate;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @return the Type element
     */
    public BigInteger getType() {
        // Returns null when the Type element is absent. BigInteger values must be compared with
        // equals or compareTo, since == compares references.
        return type;
    }
}
