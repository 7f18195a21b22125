// XML binding for the ModificationChange element.

package obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ModificationChange XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modification", "productCode", "sizeCode" })
public class ModificationChange {

    // Modification elements come first, before ProductCode and SizeCode, as propOrder fixes. A
    // change with no Modification gives an empty list from getModification, not null.
    @XmlElement(name = "Modification")
    protected List<Modification> modification;
    // ProductCode and SizeCode are null when absent.
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;

    /**
     * Gets the live list of the Modification elements; changes to the list are changes of this object.
     *
     * @return the Modification elements, never null
     */
    public List<Modification> getModification() {
        if (modification == null) {
            modification = new ArrayList<>();
        }
        return this.modification;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the SizeCode element
     */
    public String getSizeCode() {
        return sizeCode;
    }
}
