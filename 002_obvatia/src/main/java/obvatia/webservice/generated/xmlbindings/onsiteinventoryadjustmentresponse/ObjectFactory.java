// XML binding: object factory of the onsiteinventoryadjustmentresponse binding classes.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers OnSiteInventoryResponse as the root and OnSiteInventoryAdjustmentIDType as its
 * entries. The nested adjustment type belongs to the request package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package onsiteinventoryadjustmentresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty OnSiteInventoryAdjustmentIDType
     */
    public OnSiteInventoryAdjustmentIDType createOnSiteInventoryAdjustmentIDType() {
        return new OnSiteInventoryAdjustmentIDType();
    }

    /**
     * @return a new, empty OnSiteInventoryResponse
     */
    public OnSiteInventoryResponse createOnSiteInventoryResponse() {
        return new OnSiteInventoryResponse();
    }
}
