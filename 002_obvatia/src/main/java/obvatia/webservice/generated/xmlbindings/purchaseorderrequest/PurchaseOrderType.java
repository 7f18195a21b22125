// XML binding for the PurchaseOrderType element.

package obvatia.webservice.generated.xmlbindings.purchaseorderrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PurchaseOrderType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "businessUnitCode", "purchaseOrderNumber" })
public class PurchaseOrderType {

    @XmlElement(name = "BusinessUnitCode")
    protected String businessUnitCode;
    // Boxed Long, so an absent element stays null instead of 0.
    @XmlElement(name = "PurchaseOrderNumber")
    protected Long purchaseOrderNumber;

    /**
     * @return the BusinessUnitCode element
     */
    public String getBusinessUnitCode() {
        return businessUnitCode;
    }

    /**
     * @return the PurchaseOrderNumber element, or 0 when it is absent
     */
    public long getPurchaseOrderNumber() {
        // An absent PurchaseOrderNumber reads as 0, so 0 cannot be told apart from a missing
        // number here.
        if (purchaseOrderNumber == null) {
            return 0;
        }
        return purchaseOrderNumber;
    }
}
