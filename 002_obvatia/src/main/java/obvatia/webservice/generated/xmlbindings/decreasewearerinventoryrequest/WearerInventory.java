// XML binding for the WearerInventory element.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the WearerInventory XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "changesPerWeek", "dateInactive", "maxInventory", "productCode", "sizeCode" })
public class WearerInventory {

    // None of these getters supply a default. Every absent element reads back as null, including
    // the BigInteger counts ChangesPerWeek and MaxInventory, so check for null before arithmetic.
    @XmlElement(name = "ChangesPerWeek")
    protected BigInteger changesPerWeek;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "MaxInventory")
    protected BigInteger maxInventory;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;

    /**
     * @return the ChangesPerWeek element
     */
    public BigInteger getChangesPerWeek() {
        return changesPerWeek;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the MaxInventory element
     */
    public BigInteger getMaxInventory() {
        return maxInventory;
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
