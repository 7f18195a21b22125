// XML binding for the OnSiteInventoryResponse element.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the OnSiteInventoryResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "onSiteInventoryAdjustmentID" })
@XmlRootElement(name = "OnSiteInventoryResponse")
public class OnSiteInventoryResponse {

    // Each entry marshals as one OnSiteInventoryAdjustmentID element, in list order. Every such
    // element wraps a whole entry, including its own OnSiteInventoryAdjustmentID child.
    @XmlElement(name = "OnSiteInventoryAdjustmentID")
    protected List<OnSiteInventoryAdjustmentIDType> onSiteInventoryAdjustmentID;

    /**
     * Gets the live list of the OnSiteInventoryAdjustmentID elements; changes to the list are changes of this object.
     *
     * @return the OnSiteInventoryAdjustmentID elements, never null
     */
    public List<OnSiteInventoryAdjustmentIDType> getOnSiteInventoryAdjustmentID() {
        // Created on first call, so an untouched response marshals with no entries.
        if (onSiteInventoryAdjustmentID == null) {
            onSiteInventoryAdjustmentID = new ArrayList<>();
        }
        return this.onSiteInventoryAdjustmentID;
    }
}
