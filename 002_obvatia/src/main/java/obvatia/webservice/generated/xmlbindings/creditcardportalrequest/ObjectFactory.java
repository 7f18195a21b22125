// XML binding: object factory of the creditcardportalrequest binding classes.

package obvatia.webservice.generated.xmlbindings.creditcardportalrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to build the binding classes of the package. Each create method returns
 * a new object with every element absent, so callers fill it before marshalling.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package creditcardportalrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CreditCardPortalRequest
     */
    public CreditCardPortalRequest createCreditCardPortalRequest() {
        return new CreditCardPortalRequest();
    }

    /**
     * @return a new, empty CreditCardPortalRequest.CreditCardInfo
     */
    public CreditCardPortalRequest.CreditCardInfo createCreditCardPortalRequestCreditCardInfo() {
        return new CreditCardPortalRequest.CreditCardInfo();
    }

    /**
     * @return a new, empty CreditCardPortalRequest.CreditCardInfo.AlreadyPaid
     */
    public CreditCardPortalRequest.CreditCardInfo.AlreadyPaid createCreditCardPortalRequestCreditCardInfoAlreadyPaid() {
        // The nested class path mirrors the nesting of the XML elements, so AlreadyPaid lives
        // inside CreditCardInfo, which lives inside CreditCardPortalRequest.
        return new CreditCardPortalRequest.CreditCardInfo.AlreadyPaid();
    }
}
