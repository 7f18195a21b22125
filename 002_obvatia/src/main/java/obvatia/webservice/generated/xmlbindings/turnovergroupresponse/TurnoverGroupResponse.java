// XML binding for the TurnoverGroupResponse element.

package obvatia.webservice.generated.xmlbindings.turnovergroupresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the TurnoverGroupResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "turnoverGroupID", "turnoverGroupType" })
@XmlRootElement(name = "TurnoverGroupResponse")
public class TurnoverGroupResponse {

    // Per propOrder, all TurnoverGroupID elements are written before all TurnoverGroupType
    // elements. Nothing in this class pairs the two lists by index.
    @XmlElement(name = "TurnoverGroupID")
    protected List<Long> turnoverGroupID;
    @XmlElement(name = "TurnoverGroupType")
    protected List<TurnoverGroupType> turnoverGroupType;

    /**
     * Gets the live list of the TurnoverGroupID elements; changes to the list are changes of this object.
     *
     * @return the TurnoverGroupID elements, never null
     */
    public List<Long> getTurnoverGroupID() {
        // Created on first call so callers can add to it directly; an untouched list marshals to
        // no elements.
        if (turnoverGroupID == null) {
            turnoverGroupID = new ArrayList<>();
        }
        return this.turnoverGroupID;
    }

    /**
     * Gets the live list of the TurnoverGroupType elements; changes to the list are changes of this object.
     *
     * @return the TurnoverGroupType elements, never null
     */
    public List<TurnoverGroupType> getTurnoverGroupType() {
        if (turnoverGroupType == null) {
            turnoverGroupType = new ArrayList<>();
        }
        return this.turnoverGroupType;
    }
}
