// XML binding for the OnSiteInventoryAdjustmentRequest element.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the OnSiteInventoryAdjustmentRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "onSiteInventoryAdjustment" })
@XmlRootElement(name = "OnSiteInventoryAdjustmentRequest")
public class OnSiteInventoryAdjustmentRequest {

    // No setter exists. JAXB fills this field directly, and callers add adjustments through the
    // list the getter returns.
    @XmlElement(name = "OnSiteInventoryAdjustment")
    protected List<OnSiteInventoryAdjustmentType> onSiteInventoryAdjustment;

    /**
     * Gets the live list of the OnSiteInventoryAdjustment elements; changes to the list are changes of this object.
     *
     * @return the OnSiteInventoryAdjustment elements, never null
     */
    public List<OnSiteInventoryAdjustmentType> getOnSiteInventoryAdjustment() {
        // Created on first call, so a request without OnSiteInventoryAdjustment elements reads as
        // an empty list rather than null.
        if (onSiteInventoryAdjustment == null) {
            onSiteInventoryAdjustment = new ArrayList<>();
        }
        return this.onSiteInventoryAdjustment;
    }
}
