// XML binding for the ProductListPerDistribPointIDType element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribType;

/**
 * Java binding of the ProductListPerDistribPointIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productListPerDistribPoint", "productListPerDistribPointID" })
public class ProductListPerDistribPointIDType {

    // Reuses ProductListPerDistribType from the request package, so each response entry has the
    // same element layout as a StandardDelivery entry of the request.
    @XmlElement(name = "ProductListPerDistribPoint")
    protected ProductListPerDistribType productListPerDistribPoint;
    // A null Long leaves the element out of the marshalled XML.
    @XmlElement(name = "ProductListPerDistribPointID")
    protected Long productListPerDistribPointID;

    /**
     * @param value the ProductListPerDistribPoint element
     */
    public void setProductListPerDistribPoint(ProductListPerDistribType value) {
        // Stores the reference as given, so later changes to that object show up in this entry.
        this.productListPerDistribPoint = value;
    }

    /**
     * @param value the ProductListPerDistribPointID element
     */
    public void setProductListPerDistribPointID(long value) {
        // The primitive is autoboxed into the Long field, so after this call the element is always
        // present; passing 0 writes 0 instead of leaving it out.
        this.productListPerDistribPointID = value;
    }
}
