// XML binding for the ProductSoilCountResponse element.

package obvatia.webservice.generated.xmlbindings.productsoilcountresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductSoilCountResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productSoilCountRes" })
@XmlRootElement(name = "ProductSoilCountResponse")
public class ProductSoilCountResponse {

    // There is one entry per ProductSoilCountRes element, written in list order.
    @XmlElement(name = "ProductSoilCountRes")
    protected List<ProductSoilCountResType> productSoilCountRes;

    /**
     * Gets the live list of the ProductSoilCountRes elements; changes to the list are changes of this object.
     *
     * @return the ProductSoilCountRes elements, never null
     */
    public List<ProductSoilCountResType> getProductSoilCountRes() {
        // The list is created on first call, so callers can add results without a setter. A list
        // left untouched marshals as no elements.
        if (productSoilCountRes == null) {
            productSoilCountRes = new ArrayList<>();
        }
        return this.productSoilCountRes;
    }
}
