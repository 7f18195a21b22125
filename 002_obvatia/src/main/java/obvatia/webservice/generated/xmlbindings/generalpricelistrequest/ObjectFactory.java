// XML binding: object factory of the generalpricelistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.generalpricelistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers both request classes for a JAXBContext built from this package; GeneralPriceListType
 * has no root element and appears only nested.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package generalpricelistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty GeneralPriceListRequest
     */
    public GeneralPriceListRequest createGeneralPriceListRequest() {
        return new GeneralPriceListRequest();
    }

    /**
     * @return a new, empty GeneralPriceListType
     */
    public GeneralPriceListType createGeneralPriceListType() {
        return new GeneralPriceListType();
    }
}
