// XML binding for the Emblem element.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Emblem XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "attachmentBy", "emblemProductCode", "emblemSalesPrice", "emblemSizeCode", "embroideryLettering", "embroideryLetteringLine1", "embroideryLetteringLine2", "embroideryLetteringLine3", "placementCode", "qtyPerItem" })
public class Emblem {

    // AttachmentBy is a whole number of any size, with no range check.
    @XmlElement(name = "AttachmentBy")
    protected BigInteger attachmentBy;
    @XmlElement(name = "EmblemProductCode")
    protected String emblemProductCode;
    // BigDecimal keeps the price exactly as written, so 12.50 keeps a scale of 2. Compare prices
    // with compareTo, because equals treats 12.5 and 12.50 as different.
    @XmlElement(name = "EmblemSalesPrice")
    protected BigDecimal emblemSalesPrice;
    @XmlElement(name = "EmblemSizeCode")
    protected String emblemSizeCode;
    // EmbroideryLettering and the three Line elements are separate text elements, and nothing here
    // ties one to the others.
    @XmlElement(name = "EmbroideryLettering")
    protected String embroideryLettering;
    @XmlElement(name = "EmbroideryLetteringLine1")
    protected String embroideryLetteringLine1;
    @XmlElement(name = "EmbroideryLetteringLine2")
    protected String embroideryLetteringLine2;
    @XmlElement(name = "EmbroideryLetteringLine3")
    protected String embroideryLetteringLine3;
    @XmlElement(name = "PlacementCode")
    protected String placementCode;
    @XmlElement(name = "QtyPerItem")
    protected Integer qtyPerItem;

    /**
     * @return the AttachmentBy element
     */
    public BigInteger getAttachmentBy() {
        return attachmentBy;
    }

    /**
     * @return the EmblemProductCode element
     */
    public String getEmblemProductCode() {
        return emblemProductCode;
    }

    /**
     * @return the EmblemSalesPrice element
     */
    public BigDecimal getEmblemSalesPrice() {
        return emblemSalesPrice;
    }

    /**
     * @return the EmblemSizeCode element
     */
    public String getEmblemSizeCode() {
        return emblemSizeCode;
    }

    /**
     * @return the EmbroideryLettering element
     */
    public String getEmbroideryLettering() {
        return embroideryLettering;
    }

    /**
     * @return the EmbroideryLetteringLine1 element
     */
    public String getEmbroideryLetteringLine1() {
        return embroideryLetteringLine1;
    }

    /**
     * @return the EmbroideryLetteringLine2 element
     */
    public String getEmbroideryLetteringLine2() {
        return embroideryLetteringLine2;
    }

    /**
     * @return the EmbroideryLetteringLine3 element
     */
    public String getEmbroideryLetteringLine3() {
        return embroideryLetteringLine3;
    }

    /**
     * @return the PlacementCode element
     */
    public String getPlacementCode() {
        return placementCode;
    }

    /**
     * @return the QtyPerItem element, or 0 when it is absent
     */
    public int getQtyPerItem() {
        // There is no isSet check for QtyPerItem, so an absent element cannot be told apart from
        // an explicit 0.
        if (qtyPerItem == null) {
            return 0;
        }
        return qtyPerItem;
    }

    /**
     * @return true if the EmblemSalesPrice element is present
     */
    public boolean isSetEmblemSalesPrice() {
        // Only EmblemSalesPrice and EmblemSizeCode have an isSet check to tell an absent element
        // from a present one.
        return (this.emblemSalesPrice != null);
    }

    /**
     * @return true if the EmblemSizeCode element is present
     */
    public boolean isSetEmblemSizeCode() {
        return (this.emblemSizeCode != null);
    }
}
