// XML binding for the GeneralPriceListIDType element.

package obvatia.webservice.generated.xmlbindings.generalpricelistresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceList", "generalPriceListID" })
public class GeneralPriceListIDType {

    // Holds this package's GeneralPriceListType, not the request one, so request values have to be
    // copied field by field.
    @XmlElement(name = "GeneralPriceList")
    protected GeneralPriceListType generalPriceList;
    @XmlElement(name = "GeneralPriceListID")
    protected Long generalPriceListID;

    /**
     * @param value the GeneralPriceList element
     */
    public void setGeneralPriceList(GeneralPriceListType value) {
        this.generalPriceList = value;
    }

    /**
     * @param value the GeneralPriceListID element
     */
    public void setGeneralPriceListID(long value) {
        // The value is autoboxed, so the ID element is written once this is called.
        this.generalPriceListID = value;
    }
}
