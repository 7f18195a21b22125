// XML binding for the GeneralPriceListLineResponse element.

package obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListLineResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceListLineID" })
@XmlRootElement(name = "GeneralPriceListLineResponse")
public class GeneralPriceListLineResponse {

    // Entries are added through this list; one GeneralPriceListLineID element is written per entry
    // in list order, and none when the list is empty.
    @XmlElement(name = "GeneralPriceListLineID")
    protected List<GeneralPriceListLineIDType> generalPriceListLineID;

    /**
     * Gets the live list of the GeneralPriceListLineID elements; changes to the list are changes of this object.
     *
     * @return the GeneralPriceListLineID elements, never null
     */
    public List<GeneralPriceListLineIDType> getGeneralPriceListLineID() {
        // Created on first use, so building a response never needs a null check.
        if (generalPriceListLineID == null) {
            generalPriceListLineID = new ArrayList<>();
        }
        return this.generalPriceListLineID;
    }
}
