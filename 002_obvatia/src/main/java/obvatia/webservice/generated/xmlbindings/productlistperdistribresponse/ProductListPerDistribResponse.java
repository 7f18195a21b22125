// XML binding for the ProductListPerDistribResponse element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductListPerDistribResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productListPerDistribPoint" })
@XmlRootElement(name = "ProductListPerDistribResponse")
public class ProductListPerDistribResponse {

    // There is no setter, so callers add entries through the getter. Entries keep document order.
    @XmlElement(name = "ProductListPerDistribPoint")
    protected List<ProductListPerDistribPointIDType> productListPerDistribPoint;

    /**
     * Gets the live list of the ProductListPerDistribPoint elements; changes to the list are changes of this object.
     *
     * @return the ProductListPerDistribPoint elements, never null
     */
    public List<ProductListPerDistribPointIDType> getProductListPerDistribPoint() {
        // The list is created lazily, so an object without these elements still returns an empty
        // list. When no elements arrived, unmarshalling leaves the field null until this call.
        if (productListPerDistribPoint == null) {
            productListPerDistribPoint = new ArrayList<>();
        }
        return this.productListPerDistribPoint;
    }
}
