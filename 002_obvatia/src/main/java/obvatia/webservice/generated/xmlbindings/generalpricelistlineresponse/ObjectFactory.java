// XML binding: object factory of the generalpricelistlineresponse binding classes.

package obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * There is no create method for GeneralPriceListLineType; JAXB still reaches it through the field
 * type in GeneralPriceListLineIDType.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package generalpricelistlineresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty GeneralPriceListLineIDType
     */
    public GeneralPriceListLineIDType createGeneralPriceListLineIDType() {
        return new GeneralPriceListLineIDType();
    }

    /**
     * @return a new, empty GeneralPriceListLineResponse
     */
    public GeneralPriceListLineResponse createGeneralPriceListLineResponse() {
        return new GeneralPriceListLineResponse();
    }
}
