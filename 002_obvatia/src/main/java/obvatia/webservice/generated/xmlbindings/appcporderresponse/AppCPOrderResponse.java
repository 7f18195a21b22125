// XML binding for the AppCPOrderResponse element.

package obvatia.webservice.generated.xmlbindings.appcporderresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.DeliveryDateType;

/**
 * Java binding of the AppCPOrderResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dl", "nr", "st" })
@XmlRootElement(name = "AppCPOrderResponse")
public class AppCPOrderResponse {

    // DL uses DeliveryDateType from appcpcustdateresponse. NR and ST are omitted until set, and
    // the primitive setters cannot clear them again.
    @XmlElement(name = "DL")
    protected List<DeliveryDateType> dl;
    @XmlElement(name = "NR")
    protected Long nr;
    @XmlElement(name = "ST")
    protected Short st;

    /**
     * Gets the live list of the DL elements; changes to the list are changes of this object.
     *
     * @return the DL elements, never null
     */
    public List<DeliveryDateType> getDL() {
        // Created on first call. With no entries, no DL element is written.
        if (dl == null) {
            dl = new ArrayList<>();
        }
        return this.dl;
    }

    /**
     * @param value the NR element
     */
    public void setNR(long value) {
        this.nr = value;
    }

    /**
     * @param value the ST element
     */
    public void setST(short value) {
        this.st = value;
    }
}
