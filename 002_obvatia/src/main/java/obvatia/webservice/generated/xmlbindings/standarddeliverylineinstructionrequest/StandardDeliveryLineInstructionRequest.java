// XML binding for the StandardDeliveryLineInstructionRequest element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryLineInstructionRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDeliveryLine" })
@XmlRootElement(name = "StandardDeliveryLineInstructionRequest")
public class StandardDeliveryLineInstructionRequest {

    @XmlElement(name = "StandardDeliveryLine")
    protected List<StandardDeliveryLineType> standardDeliveryLine;

    /**
     * Gets the live list of the StandardDeliveryLine elements; changes to the list are changes of this object.
     *
     * @return the StandardDeliveryLine elements, never null
     */
    public List<StandardDeliveryLineType> getStandardDeliveryLine() {
        // The list is created once and kept. Entries added to it are marshalled in list order as
        // StandardDeliveryLine elements.
        if (standardDeliveryLine == null) {
            standardDeliveryLine = new ArrayList<>();
        }
        return this.standardDeliveryLine;
    }
}
