// XML binding for the GeneralPriceListRequest element.

package obvatia.webservice.generated.xmlbindings.generalpricelistrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceList" })
@XmlRootElement(name = "GeneralPriceListRequest")
public class GeneralPriceListRequest {

    // One GeneralPriceListType per GeneralPriceList element, in document order. This is the
    // request package's class, distinct from the same-named class in the response package.
    @XmlElement(name = "GeneralPriceList")
    protected List<GeneralPriceListType> generalPriceList;

    /**
     * Gets the live list of the GeneralPriceList elements; changes to the list are changes of this object.
     *
     * @return the GeneralPriceList elements, never null
     */
    public List<GeneralPriceListType> getGeneralPriceList() {
        // Created on first use; no setter exists.
        if (generalPriceList == null) {
            generalPriceList = new ArrayList<>();
        }
        return this.generalPriceList;
    }
}
