// XML binding for the TransferSoilRequest element.

package obvatia.webservice.generated.xmlbindings.transfersoilrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the TransferSoilRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "transferSoil" })
@XmlRootElement(name = "TransferSoilRequest")
public class TransferSoilRequest {

    @XmlElement(name = "TransferSoil")
    protected List<TransferSoilType> transferSoil;

    /**
     * Gets the live list of the TransferSoil elements; changes to the list are changes of this object.
     *
     * @return the TransferSoil elements, never null
     */
    public List<TransferSoilType> getTransferSoil() {
        // Created on first call, so the getter never returns null and callers add to the returned
        // list. An absent element and an empty list look the same.
        if (transferSoil == null) {
            transferSoil = new ArrayList<>();
        }
        return this.transferSoil;
    }
}
