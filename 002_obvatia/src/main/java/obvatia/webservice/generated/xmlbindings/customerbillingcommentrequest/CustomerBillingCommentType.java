// XML binding for the CustomerBillingCommentType element.

package obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerBillingCommentType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "billingComment", "customerNumber" })
public class CustomerBillingCommentType {

    // Each entry is one BillingComment element. The list is filled in place through
    // getBillingComment, as no setter exists.
    @XmlElement(name = "BillingComment")
    protected List<BillingCommentType> billingComment;
    // CustomerNumber has no setter in this class. The field is filled by unmarshalling through
    // FIELD access.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;

    /**
     * Gets the live list of the BillingComment elements; changes to the list are changes of this object.
     *
     * @return the BillingComment elements, never null
     */
    public List<BillingCommentType> getBillingComment() {
        if (billingComment == null) {
            billingComment = new ArrayList<>();
        }
        return this.billingComment;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber reads as 0, the same as an explicit 0, and this class offers no
        // presence check for it.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }
}
