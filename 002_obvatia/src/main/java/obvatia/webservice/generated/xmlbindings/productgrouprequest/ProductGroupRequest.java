// XML binding for the ProductGroupRequest element.

package obvatia.webservice.generated.xmlbindings.productgrouprequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productGroup" })
@XmlRootElement(name = "ProductGroupRequest")
public class ProductGroupRequest {

    // JAXB fills this list through the field. With no setter, code reads or appends through the
    // live list the getter returns.
    @XmlElement(name = "ProductGroup")
    protected List<ProductGroupType> productGroup;

    /**
     * Gets the live list of the ProductGroup elements; changes to the list are changes of this object.
     *
     * @return the ProductGroup elements, never null
     */
    public List<ProductGroupType> getProductGroup() {
        // Lazy creation keeps the getter from returning null. Absent and empty input both give an
        // empty list.
        if (productGroup == null) {
            productGroup = new ArrayList<>();
        }
        return this.productGroup;
    }
}
