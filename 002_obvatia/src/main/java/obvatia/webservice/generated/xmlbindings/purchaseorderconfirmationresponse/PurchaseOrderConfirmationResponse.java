// XML binding for the PurchaseOrderConfirmationResponse element.

package obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PurchaseOrderConfirmationResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "PurchaseOrderConfirmationResponse")
public class PurchaseOrderConfirmationResponse {
}
