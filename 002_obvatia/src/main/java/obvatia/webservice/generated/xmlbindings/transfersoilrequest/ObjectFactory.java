// XML binding: object factory of the transfersoilrequest binding classes.

package obvatia.webservice.generated.xmlbindings.transfersoilrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry for the package. TransferSoilType has no root element and appears only
 * inside TransferSoilRequest.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package transfersoilrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty TransferSoilRequest
     */
    public TransferSoilRequest createTransferSoilRequest() {
        return new TransferSoilRequest();
    }

    /**
     * @return a new, empty TransferSoilType
     */
    public TransferSoilType createTransferSoilType() {
        return new TransferSoilType();
    }
}
