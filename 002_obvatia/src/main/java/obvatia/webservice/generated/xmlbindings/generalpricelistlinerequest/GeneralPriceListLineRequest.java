// XML binding for the GeneralPriceListLineRequest element.

package obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the GeneralPriceListLineRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "generalPriceListLine" })
@XmlRootElement(name = "GeneralPriceListLineRequest")
public class GeneralPriceListLineRequest {

    // One GeneralPriceListLineType per GeneralPriceListLine element, in document order; with no
    // setter, callers add to the list the getter returns.
    @XmlElement(name = "GeneralPriceListLine")
    protected List<GeneralPriceListLineType> generalPriceListLine;

    /**
     * Gets the live list of the GeneralPriceListLine elements; changes to the list are changes of this object.
     *
     * @return the GeneralPriceListLine elements, never null
     */
    public List<GeneralPriceListLineType> getGeneralPriceListLine() {
        // Created on first use, so an empty request still yields an empty list.
        if (generalPriceListLine == null) {
            generalPriceListLine = new ArrayList<>();
        }
        return this.generalPriceListLine;
    }
}
