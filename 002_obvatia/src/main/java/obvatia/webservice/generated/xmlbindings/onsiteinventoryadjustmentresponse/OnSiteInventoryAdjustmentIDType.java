// XML binding for the OnSiteInventoryAdjustmentIDType element.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.OnSiteInventoryAdjustmentType;

/**
 * Java binding of the OnSiteInventoryAdjustmentIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "onSiteInventory", "onSiteInventoryAdjustment", "onSiteInventoryAdjustmentID" })
public class OnSiteInventoryAdjustmentIDType {

    // With field access JAXB reads these fields directly, so a field left null means its element
    // is left out of the marshalled XML.
    @XmlElement(name = "OnSiteInventory")
    protected Long onSiteInventory;
    // Reuses the request package's adjustment type, so each response entry nests the same
    // adjustment structure that the request carries.
    @XmlElement(name = "OnSiteInventoryAdjustment")
    protected OnSiteInventoryAdjustmentType onSiteInventoryAdjustment;
    @XmlElement(name = "OnSiteInventoryAdjustmentID")
    protected Long onSiteInventoryAdjustmentID;

    /**
     * @param value the OnSiteInventory element
     */
    public void setOnSiteInventory(long value) {
        // The primitive argument is boxed, so once set the element cannot be made absent again
        // through this setter; passing 0 writes an element holding 0.
        this.onSiteInventory = value;
    }

    /**
     * @param value the OnSiteInventoryAdjustment element
     */
    public void setOnSiteInventoryAdjustment(OnSiteInventoryAdjustmentType value) {
        // Stores the reference as given, so later changes to the passed object also appear here.
        this.onSiteInventoryAdjustment = value;
    }

    /**
     * @param value the OnSiteInventoryAdjustmentID element
     */
    public void setOnSiteInventoryAdjustmentID(long value) {
        // Boxed like the other setters, so 0 is written rather than leaving the element absent.
        this.onSiteInventoryAdjustmentID = value;
    }
}
