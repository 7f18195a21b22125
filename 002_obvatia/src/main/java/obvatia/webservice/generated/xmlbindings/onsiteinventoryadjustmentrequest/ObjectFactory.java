// XML binding: object factory of the onsiteinventoryadjustmentrequest binding classes.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * OnSiteInventoryAdjustmentType is also nested in the onsiteinventoryadjustmentresponse package,
 * so changing it here changes both messages.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package onsiteinventoryadjustmentrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty OnSiteInventoryAdjustmentRequest
     */
    public OnSiteInventoryAdjustmentRequest createOnSiteInventoryAdjustmentRequest() {
        return new OnSiteInventoryAdjustmentRequest();
    }

    /**
     * @return a new, empty OnSiteInventoryAdjustmentType
     */
    public OnSiteInventoryAdjustmentType createOnSiteInventoryAdjustmentType() {
        return new OnSiteInventoryAdjustmentType();
    }
}
