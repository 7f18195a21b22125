// XML binding for the UniqueItem element.

package obvatia.webservice.generated.xmlbindings.flaggarmentsrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UniqueItem XML type: a garment named by its business unit and primary ID,
 * with the flags of the request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "businessUnitCode", "flag", "primaryID" })
public class UniqueItem {

    // propOrder fixes the output order as BusinessUnitCode, then all Flag elements, then
    // PrimaryID; a renamed field must be renamed there too.
    @XmlElement(name = "BusinessUnitCode")
    protected String businessUnitCode;
    @XmlElement(name = "Flag")
    protected List<Flag> flag;
    @XmlElement(name = "PrimaryID")
    protected String primaryID;

    /**
     * @return the BusinessUnitCode element
     */
    public String getBusinessUnitCode() {
        return businessUnitCode;
    }

    /**
     * Gets the live list of the Flag elements; changes to the list are changes of this object.
     *
     * @return the Flag elements, never null
     */
    public List<Flag> getFlag() {
        // Created on first use; repeated Flag elements collect in this one list in document order.
        if (flag == null) {
            flag = new ArrayList<>();
        }
        return this.flag;
    }

    /**
     * @return the PrimaryID element
     */
    public String getPrimaryID() {
        return primaryID;
    }
}
