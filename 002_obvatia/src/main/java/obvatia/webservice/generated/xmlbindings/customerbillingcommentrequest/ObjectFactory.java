// XML binding: object factory of the customerbillingcommentrequest binding classes.

package obvatia.webservice.generated.xmlbindings.customerbillingcommentrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for the customerbillingcommentrequest package. It creates all three binding
 * classes of that package, each with every element absent.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customerbillingcommentrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerBillingCommentRequest
     */
    public CustomerBillingCommentRequest createCustomerBillingCommentRequest() {
        return new CustomerBillingCommentRequest();
    }

    /**
     * @return a new, empty BillingCommentType
     */
    public BillingCommentType createBillingCommentType() {
        return new BillingCommentType();
    }

    /**
     * @return a new, empty CustomerBillingCommentType
     */
    public CustomerBillingCommentType createCustomerBillingCommentType() {
        return new CustomerBillingCommentType();
    }
}
