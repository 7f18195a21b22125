// XML binding for the OnSiteInventoryAdjustmentType element.

package obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

/**
 * Java binding of the OnSiteInventoryAdjustmentType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "inventoryDate", "origin", "productListPerDistributionPoint", "quantity", "reference" })
public class OnSiteInventoryAdjustmentType {

    @XmlElement(name = "InventoryDate")
    protected DateTimeStamp inventoryDate;
    // Boxed so absence is kept: getOrigin returns null when Origin is missing, while setOrigin
    // takes a long and cannot clear it.
    @XmlElement(name = "Origin")
    protected Long origin;
    // The type comes from productlistperdistribrequest, so changes there alter the shape of this
    // element.
    @XmlElement(name = "ProductListPerDistributionPoint")
    protected UniquePLPDPType productListPerDistributionPoint;
    // No setter exists, so only unmarshalling fills Quantity. BigInteger holds any size, and
    // narrowing it to long can silently lose high bits.
    @XmlElement(name = "Quantity")
    protected BigInteger quantity;
    @XmlElement(name = "Reference")
    protected String reference;

    /**
     * @return the InventoryDate element
     */
    public DateTimeStamp getInventoryDate() {
        return inventoryDate;
    }

    /**
     * @param value the InventoryDate element
     */
    public void setInventoryDate(DateTimeStamp value) {
        this.inventoryDate = value;
    }

    /**
     * @return the Origin element
     */
    public Long getOrigin() {
        // Null when Origin is absent. Unboxing that into a long throws NullPointerException.
        return origin;
    }

    /**
     * @param value the Origin element
     */
    public void setOrigin(long value) {
        this.origin = value;
    }

    /**
     * @return the ProductListPerDistributionPoint element
     */
    public UniquePLPDPType getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    /**
     * @param value the ProductListPerDistributionPoint element
     */
    public void setProductListPerDistributionPoint(UniquePLPDPType value) {
        this.productListPerDistributionPoint = value;
    }

    /**
     * @return the Quantity element
     */
    public BigInteger getQuantity() {
        return quantity;
    }

    /**
     * @return the Reference element
     */
    public String getReference() {
        return reference;
    }

    /**
     * @param value the Reference element
     */
    public void setReference(String value) {
        this.reference = value;
    }

    /**
     * @return true if the Quantity element is present
     */
    public boolean isSetQuantity() {
        // Quantity has no default value. Check this before using getQuantity's result, which is
        // null when the element is absent.
        return (this.quantity != null);
    }
}
