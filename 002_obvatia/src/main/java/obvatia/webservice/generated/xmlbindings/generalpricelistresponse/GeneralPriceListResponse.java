// XML binding for the GeneralPriceListResponse element.

package obvatia.webservice.generated.xmlbindings.generalpricelistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceListID" })
@XmlRootElement(name = "GeneralPriceListResponse")
public class GeneralPriceListResponse {

    // Filled through the list the getter returns; entries are written as GeneralPriceListID
    // elements in list order, and none when the list is empty.
    @XmlElement(name = "GeneralPriceListID")
    protected List<GeneralPriceListIDType> generalPriceListID;

    /**
     * Gets the live list of the GeneralPriceListID elements; changes to the list are changes of this object.
     *
     * @return the GeneralPriceListID elements, never null
     */
    public List<GeneralPriceListIDType> getGeneralPriceListID() {
        // Created on first use, so a response built in code starts with an empty list.
        if (generalPriceListID == null) {
            generalPriceListID = new ArrayList<>();
        }
        return this.generalPriceListID;
    }
}
