// XML binding for the ProductSoilCountRequest element.

package obvatia.webservice.generated.xmlbindings.productsoilcountrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductSoilCountRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productSoilCount" })
@XmlRootElement(name = "ProductSoilCountRequest")
public class ProductSoilCountRequest {

    // Each ProductSoilCount element becomes one entry, in document order.
    @XmlElement(name = "ProductSoilCount")
    protected List<ProductSoilCountType> productSoilCount;

    /**
     * Gets the live list of the ProductSoilCount elements; changes to the list are changes of this object.
     *
     * @return the ProductSoilCount elements, never null
     */
    public List<ProductSoilCountType> getProductSoilCount() {
        // The list is created on demand, so a request with no entries yields an empty list rather
        // than null.
        if (productSoilCount == null) {
            productSoilCount = new ArrayList<>();
        }
        return this.productSoilCount;
    }
}
