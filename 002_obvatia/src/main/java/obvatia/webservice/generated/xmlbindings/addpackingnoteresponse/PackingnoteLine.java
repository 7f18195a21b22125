// XML binding for the PackingnoteLine element.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingnoteLine XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "packingnoteLineID", "packingsequence" })
public class PackingnoteLine {

    // Both elements are optional. A line with neither setter called marshals as an empty
    // PackingnoteLine element.
    @XmlElement(name = "PackingnoteLineID")
    protected Long packingnoteLineID;
    @XmlElement(name = "Packingsequence")
    protected BigInteger packingsequence;

    /**
     * @param value the PackingnoteLineID element
     */
    public void setPackingnoteLineID(long value) {
        // The value is boxed into the Long field, so setPackingnoteLineID(0) writes 0 rather than
        // leaving the element out.
        this.packingnoteLineID = value;
    }

    /**
     * @param value the Packingsequence element
     */
    public void setPackingsequence(BigInteger value) {
        this.packingsequence = value;
    }
}
