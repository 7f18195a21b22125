// XML binding for the AppCPOrderRequest element.

package obvatia.webservice.generated.xmlbindings.appcporderrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the AppCPOrderRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "action", "cid", "dd", "ol", "wu" })
@XmlRootElement(name = "AppCPOrderRequest")
public class AppCPOrderRequest {

    // Fields are boxed so that absent elements unmarshal to null. The getters below turn that null
    // into 0.
    @XmlElement(name = "Action")
    protected Short action;
    @XmlElement(name = "CID")
    protected Long cid;
    @XmlElement(name = "DD")
    protected DateTimeStamp dd;
    @XmlElement(name = "OL")
    protected List<OT> ol;
    @XmlElement(name = "WU")
    protected Long wu;

    /**
     * @return the Action element, or 0 when it is absent
     */
    public short getAction() {
        // An absent Action reads as 0, the same as an explicit 0. isSetAction tells the two apart.
        if (action == null) {
            return 0;
        }
        return action;
    }

    /**
     * @return the CID element, or 0 when it is absent
     */
    public long getCID() {
        // CID and WU have no isSet method, so callers cannot tell an absent element from a value
        // of 0.
        if (cid == null) {
            return 0;
        }
        return cid;
    }

    /**
     * @return the DD element
     */
    public DateTimeStamp getDD() {
        return dd;
    }

    /**
     * Gets the live list of the OL elements; changes to the list are changes of this object.
     *
     * @return the OL elements, never null
     */
    public List<OT> getOL() {
        // Empty when no OL element arrived. Each OT in the list is one OL element, in document
        // order.
        if (ol == null) {
            ol = new ArrayList<>();
        }
        return this.ol;
    }

    /**
     * @return the WU element, or 0 when it is absent
     */
    public long getWU() {
        if (wu == null) {
            return 0;
        }
        return wu;
    }

    /**
     * @return true if the Action element is present
     */
    public boolean isSetAction() {
        return (this.action != null);
    }
}
