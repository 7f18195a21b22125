// XML binding for the ProductGroupResponse element.

package obvatia.webservice.generated.xmlbindings.productgroupresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productGroup", "productGroupID" })
@XmlRootElement(name = "ProductGroupResponse")
public class ProductGroupResponse {

    // With FIELD access JAXB fills these fields directly while unmarshalling, not through the
    // getters. A list stays null when no element of that name was read.
    @XmlElement(name = "ProductGroup")
    protected List<ProductGroupType> productGroup;
    // Each ProductGroupID element becomes one Long. propOrder writes all ProductGroup elements
    // before all ProductGroupID elements, whatever order the lists were filled in.
    @XmlElement(name = "ProductGroupID")
    protected List<Long> productGroupID;

    /**
     * Gets the live list of the ProductGroup elements; changes to the list are changes of this object.
     *
     * @return the ProductGroup elements, never null
     */
    public List<ProductGroupType> getProductGroup() {
        // There is no setter, so callers fill the response by adding to the list this getter
        // returns.
        if (productGroup == null) {
            productGroup = new ArrayList<>();
        }
        return this.productGroup;
    }

    /**
     * Gets the live list of the ProductGroupID elements; changes to the list are changes of this object.
     *
     * @return the ProductGroupID elements, never null
     */
    public List<Long> getProductGroupID() {
        if (productGroupID == null) {
            productGroupID = new ArrayList<>();
        }
        return this.productGroupID;
    }
}
