// XML binding for the AddWearerResponse element.

package obvatia.webservice.generated.xmlbindings.addwearerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddWearerResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment", "wearerID", "wearerNumber" })
@XmlRootElement(name = "AddWearerResponse")
public class AddWearerResponse {

    // JAXB reads these fields directly, so setters without getters still marshal. propOrder names
    // the fields, not the elements, and must list every one.
    @XmlElement(name = "WearerEmployment")
    protected List<WearerEmployment> wearerEmployment;
    // The boxed fields stay null, and their elements are left out, until set. The primitive
    // setters can never clear them again.
    @XmlElement(name = "WearerID")
    protected Long wearerID;
    @XmlElement(name = "WearerNumber")
    protected Long wearerNumber;

    /**
     * Gets the live list of the WearerEmployment elements; changes to the list are changes of this object.
     *
     * @return the WearerEmployment elements, never null
     */
    public List<WearerEmployment> getWearerEmployment() {
        // A null list and an empty one both write no WearerEmployment elements. Creating it here
        // lets callers add entries, since there is no setter.
        if (wearerEmployment == null) {
            wearerEmployment = new ArrayList<>();
        }
        return this.wearerEmployment;
    }

    /**
     * @param value the WearerID element
     */
    public void setWearerID(long value) {
        this.wearerID = value;
    }

    /**
     * @param value the WearerNumber element
     */
    public void setWearerNumber(long value) {
        this.wearerNumber = value;
    }
}
