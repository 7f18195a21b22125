// XML binding for the ProductSoilCountType element.

package obvatia.webservice.generated.xmlbindings.productsoilcountrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the ProductSoilCountType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countDate", "customerID", "distrPointID", "languageID" })
public class ProductSoilCountType {

    // CountDate uses the shared DateTimeStamp type and is null when the element is absent.
    @XmlElement(name = "CountDate")
    protected DateTimeStamp countDate;
    @XmlElement(name = "CustomerID")
    protected Long customerID;
    @XmlElement(name = "DistrPointID")
    protected Long distrPointID;
    @XmlElement(name = "LanguageID")
    protected Long languageID;

    /**
     * @return the CountDate element
     */
    public DateTimeStamp getCountDate() {
        return countDate;
    }

    /**
     * @return the CustomerID element, or 0 when it is absent
     */
    public long getCustomerID() {
        // The three ID getters turn an absent element into 0, so callers cannot tell an ID of 0
        // from a missing one. Code in this package can read the protected fields when the
        // difference matters.
        if (customerID == null) {
            return 0;
        }
        return customerID;
    }

    /**
     * @return the DistrPointID element, or 0 when it is absent
     */
    public long getDistrPointID() {
        if (distrPointID == null) {
            return 0;
        }
        return distrPointID;
    }

    /**
     * @return the LanguageID element, or 0 when it is absent
     */
    public long getLanguageID() {
        if (languageID == null) {
            return 0;
        }
        return languageID;
    }
}
