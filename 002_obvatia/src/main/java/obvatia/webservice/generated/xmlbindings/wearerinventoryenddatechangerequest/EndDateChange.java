// XML binding for the EndDateChange element.

package obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the EndDateChange XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateInactive", "productCode", "sizeCode" })
public class EndDateChange {

    // DateInactive uses the shared DateTimeStamp binding, so its layout follows that type and not
    // this package.
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    // ProductCode and SizeCode are null when absent; nothing in this class requires them.
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the SizeCode element
     */
    public String getSizeCode() {
        return sizeCode;
    }
}
