// XML binding for the ProductSoilCountResType element.

package obvatia.webservice.generated.xmlbindings.productsoilcountresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductSoilCountResType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "product" })
public class ProductSoilCountResType {

    // Each result wraps one Product. If the Product is left null, the element is omitted on
    // marshalling.
    @XmlElement(name = "Product")
    protected ProductType product;

    /**
     * @param value the Product element
     */
    public void setProduct(ProductType value) {
        this.product = value;
    }
}
