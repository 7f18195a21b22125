// XML binding for the RentalQtyAdjustmentType element.

package obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

/**
 * Java binding of the RentalQtyAdjustmentType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "adjustmentDate", "productListPerDistributionPoint", "quantity", "reasonCode", "remark" })
public class RentalQtyAdjustmentType {

    // There are no setters. With field access the unmarshaller fills these fields directly, and
    // propOrder fixes their output order, so renaming a field also means updating propOrder.
    @XmlElement(name = "AdjustmentDate")
    protected DateTimeStamp adjustmentDate;
    @XmlElement(name = "ProductListPerDistributionPoint")
    protected UniquePLPDPType productListPerDistributionPoint;
    // BigInteger follows xs:integer, which has no size limit. An absent Quantity reads as null,
    // which isSetQuantity tests.
    @XmlElement(name = "Quantity")
    protected BigInteger quantity;
    @XmlElement(name = "ReasonCode")
    protected String reasonCode;
    @XmlElement(name = "Remark")
    protected String remark;

    /**
     * @return the AdjustmentDate element
     */
    public DateTimeStamp getAdjustmentDate() {
        return adjustmentDate;
    }

    /**
     * @return the ProductListPerDistributionPoint element
     */
    public UniquePLPDPType getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    /**
     * @return the Quantity element
     */
    public BigInteger getQuantity() {
        return quantity;
    }

    /**
     * @return the ReasonCode element
     */
    public String getReasonCode() {
        return reasonCode;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return true if the Quantity element is present
     */
    public boolean isSetQuantity() {
        return (this.quantity != null);
    }

    /**
     * @return true if the Remark element is present
     */
    public boolean isSetRemark() {
        return (this.remark != null);
    }
}
