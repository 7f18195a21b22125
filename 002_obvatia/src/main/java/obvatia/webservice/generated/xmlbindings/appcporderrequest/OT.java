// XML binding for the OT element.

package obvatia.webservice.generated.xmlbindings.appcporderrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the OT XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "o" })
public class OT {

    @XmlElement(name = "ID")
    protected Long id;
    @XmlElement(name = "O")
    protected Integer o;

    /**
     * @return the ID element, or 0 when it is absent
     */
    public long getID() {
        // Absent ID and O both read as 0, so an absent element cannot be told apart from a 0
        // value.
        if (id == null) {
            return 0;
        }
        return id;
    }

    /**
     * @return the O element, or 0 when it is absent
     */
    public int getO() {
        if (o == null) {
            return 0;
        }
        return o;
    }
}
