// XML binding for the CustType element.

package obvatia.webservice.generated.xmlbindings.appcploginresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.appcpcustdateresponse.DeliveryDateType;

/**
 * Java binding of the CustType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ad", "cid", "dl", "n" })
public class CustType {

    // Nested only, with no root element annotation. Ad is mixed case and differs from AD in PLP,
    // and JAXB matches element names case-sensitively.
    @XmlElement(name = "Ad")
    protected String ad;
    @XmlElement(name = "CID")
    protected BigInteger cid;
    // Holds the DeliveryDateType of the appcpcustdateresponse package, so these DL children share
    // that type's element layout.
    @XmlElement(name = "DL")
    protected List<DeliveryDateType> dl;
    @XmlElement(name = "N")
    protected String n;

    /**
     * @param value the Ad element
     */
    public void setAd(String value) {
        this.ad = value;
    }

    /**
     * @param value the CID element
     */
    public void setCID(BigInteger value) {
        this.cid = value;
    }

    /**
     * Gets the live list of the DL elements; changes to the list are changes of this object.
     *
     * @return the DL elements, never null
     */
    public List<DeliveryDateType> getDL() {
        if (dl == null) {
            dl = new ArrayList<>();
        }
        return this.dl;
    }

    /**
     * @param value the N element
     */
    public void setN(String value) {
        this.n = value;
    }
}
