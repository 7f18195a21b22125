// XML binding for the NonBusinessDayResponse element.

package obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the NonBusinessDayResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "nonBusinessDayList" })
@XmlRootElement(name = "NonBusinessDayResponse")
public class NonBusinessDayResponse {

    // Filled through the getter's list, since no setter exists. Each entry marshals as one
    // repeated NonBusinessDayList element, in list order.
    @XmlElement(name = "NonBusinessDayList")
    protected List<NonBusinessDayType> nonBusinessDayList;

    /**
     * Gets the live list of the NonBusinessDayList elements; changes to the list are changes of this object.
     *
     * @return the NonBusinessDayList elements, never null
     */
    public List<NonBusinessDayType> getNonBusinessDayList() {
        // Whether the list is null or empty, a response with no entries marshals no
        // NonBusinessDayList element.
        if (nonBusinessDayList == null) {
            nonBusinessDayList = new ArrayList<>();
        }
        return this.nonBusinessDayList;
    }
}
