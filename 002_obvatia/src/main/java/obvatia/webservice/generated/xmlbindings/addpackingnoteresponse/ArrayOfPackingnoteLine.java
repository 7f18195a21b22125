// XML binding for the ArrayOfPackingnoteLine element.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ArrayOfPackingnoteLine XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingnoteLine" })
public class ArrayOfPackingnoteLine {

    // Each PackingnoteLine element becomes one list entry. An empty or null list writes no
    // PackingnoteLine element at all.
    @XmlElement(name = "PackingnoteLine")
    protected List<PackingnoteLine> packingnoteLine;

    /**
     * Gets the live list of the PackingnoteLine elements; changes to the list are changes of this object.
     *
     * @return the PackingnoteLine elements, never null
     */
    public List<PackingnoteLine> getPackingnoteLine() {
        // The list is created on first access so that callers can add lines without a setter.
        if (packingnoteLine == null) {
            packingnoteLine = new ArrayList<>();
        }
        return this.packingnoteLine;
    }
}
