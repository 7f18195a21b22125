// XML binding for the GeneralPriceListLineIDType element.

package obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.GeneralPriceListLineType;

/**
 * Java binding of the GeneralPriceListLineIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceListLine", "generalPriceListLineID" })
public class GeneralPriceListLineIDType {

    // Reuses the request package's GeneralPriceListLineType, so a response line marshals with
    // exactly the request line's elements.
    @XmlElement(name = "GeneralPriceListLine")
    protected GeneralPriceListLineType generalPriceListLine;
    @XmlElement(name = "GeneralPriceListLineID")
    protected Long generalPriceListLineID;

    /**
     * @param value the GeneralPriceListLine element
     */
    public void setGeneralPriceListLine(GeneralPriceListLineType value) {
        this.generalPriceListLine = value;
    }

    /**
     * @param value the GeneralPriceListLineID element
     */
    public void setGeneralPriceListLineID(long value) {
        // The value is autoboxed, so once this is called the ID element is always written; it
        // cannot be made absent again.
        this.generalPriceListLineID = value;
    }
}
