// XML binding for the TurnoverGroupRequest element.

package obvatia.webservice.generated.xmlbindings.turnovergrouprequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the TurnoverGroupRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "turnoverGroup" })
@XmlRootElement(name = "TurnoverGroupRequest")
public class TurnoverGroupRequest {

    @XmlElement(name = "TurnoverGroup")
    protected List<TurnoverGroupType> turnoverGroup;

    /**
     * Gets the live list of the TurnoverGroup elements; changes to the list are changes of this object.
     *
     * @return the TurnoverGroup elements, never null
     */
    public List<TurnoverGroupType> getTurnoverGroup() {
        // Lazily created and live: the unmarshaller and callers add to this same list, and the
        // getter never returns null, even when there are no elements.
        if (turnoverGroup == null) {
            turnoverGroup = new ArrayList<>();
        }
        return this.turnoverGroup;
    }
}
