// XML binding: object factory of the generalpricelistresponse binding classes.

package obvatia.webservice.generated.xmlbindings.generalpricelistresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the response root, its ID entries and the nested list type for a JAXBContext built
 * from this package name; only GeneralPriceListResponse can be a document root.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package generalpricelistresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty GeneralPriceListIDType
     */
    public GeneralPriceListIDType createGeneralPriceListIDType() {
        return new GeneralPriceListIDType();
    }

    /**
     * @return a new, empty GeneralPriceListResponse
     */
    public GeneralPriceListResponse createGeneralPriceListResponse() {
        return new GeneralPriceListResponse();
    }

    /**
     * @return a new, empty GeneralPriceListType
     */
    public GeneralPriceListType createGeneralPriceListType() {
        return new GeneralPriceListType();
    }
}
