// XML binding for the CustomerBillingCommentRequest element.

package obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerBillingCommentRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerBillingComment" })
@XmlRootElement(name = "CustomerBillingCommentRequest")
public class CustomerBillingCommentRequest {

    // Repeated element with no setter. The field stays null until the getter is called or JAXB
    // fills it from input that holds at least one entry.
    @XmlElement(name = "CustomerBillingComment")
    protected List<CustomerBillingCommentType> customerBillingComment;

    /**
     * Gets the live list of the CustomerBillingComment elements; changes to the list are changes of this object.
     *
     * @return the CustomerBillingComment elements, never null
     */
    public List<CustomerBillingCommentType> getCustomerBillingComment() {
        // An empty list here marshals to a request with no CustomerBillingComment elements.
        if (customerBillingComment == null) {
            customerBillingComment = new ArrayList<>();
        }
        return this.customerBillingComment;
    }
}
