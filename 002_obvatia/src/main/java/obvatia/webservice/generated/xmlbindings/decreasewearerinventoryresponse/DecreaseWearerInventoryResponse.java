// XML binding for the DecreaseWearerInventoryResponse element.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DecreaseWearerInventoryResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearer" })
@XmlRootElement(name = "DecreaseWearerInventoryResponse")
public class DecreaseWearerInventoryResponse {

    // Only a setter is shown, so this root is built for marshalling. A Wearer left unset is
    // omitted from the output.
    @XmlElement(name = "Wearer")
    protected Wearer wearer;

    /**
     * @param value the Wearer element
     */
    public void setWearer(Wearer value) {
        this.wearer = value;
    }
}
