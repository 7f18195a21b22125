// XML binding: object factory of the generalpricelistlinerequest binding classes.

package obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the request root and its line type for a JAXBContext built from this package name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package generalpricelistlinerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty GeneralPriceListLineRequest
     */
    public GeneralPriceListLineRequest createGeneralPriceListLineRequest() {
        return new GeneralPriceListLineRequest();
    }

    /**
     * @return a new, empty GeneralPriceListLineType
     */
    public GeneralPriceListLineType createGeneralPriceListLineType() {
        return new GeneralPriceListLineType();
    }
}
