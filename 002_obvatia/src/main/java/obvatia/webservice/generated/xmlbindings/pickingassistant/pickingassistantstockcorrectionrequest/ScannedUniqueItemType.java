// XML binding for the ScannedUniqueItemType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ScannedUniqueItemType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uid" })
public class ScannedUniqueItemType {

    // There is no setter; UID is filled by unmarshalling.
    @XmlElement(name = "UID")
    protected Long uid;

    /**
     * @return the UID element, or 0 when it is absent
     */
    public long getUID() {
        // A missing UID reads as 0, indistinguishable from a UID of 0 in the XML.
        if (uid == null) {
            return 0;
        }
        return uid;
    }
}
