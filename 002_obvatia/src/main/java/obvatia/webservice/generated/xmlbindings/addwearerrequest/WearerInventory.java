// XML binding for the WearerInventory element.

package obvatia.webservice.generated.xmlbindings.addwearerrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the WearerInventory XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "changesPerWeek", "dateActive", "dateInactive", "dispenseCredit", "emblemTemplate", "finishingMethodCode", "maxInventory", "modification", "productCode", "remark", "seasonCode", "sizeCode", "specialGrade" })
public class WearerInventory {

    // All fields default to null, and each getter returns the raw field. The BigInteger counts are
    // not limited in size.
    @XmlElement(name = "ChangesPerWeek")
    protected BigInteger changesPerWeek;
    // DateActive and DateInactive are read independently. This class neither compares them nor
    // requires either one.
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "DispenseCredit")
    protected BigInteger dispenseCredit;
    @XmlElement(name = "EmblemTemplate")
    protected String emblemTemplate;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "MaxInventory")
    protected BigInteger maxInventory;
    // Each entry marshals as one Modification element of this package's Modification type, not the
    // addwearerinventoryrequest one.
    @XmlElement(name = "Modification")
    protected List<Modification> modification;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "SeasonCode")
    protected String seasonCode;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;
    @XmlElement(name = "SpecialGrade")
    protected String specialGrade;

    /**
     * @return the ChangesPerWeek element
     */
    public BigInteger getChangesPerWeek() {
        return changesPerWeek;
    }

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the DispenseCredit element
     */
    public BigInteger getDispenseCredit() {
        return dispenseCredit;
    }

    /**
     * @return the EmblemTemplate element
     */
    public String getEmblemTemplate() {
        return emblemTemplate;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @return the MaxInventory element
     */
    public BigInteger getMaxInventory() {
        return maxInventory;
    }

    /**
     * Gets the live list of the Modification elements; changes to the list are changes of this object.
     *
     * @return the Modification elements, never null
     */
    public List<Modification> getModification() {
        // Never null after this call. Changes to the returned list change this inventory entry
        // directly.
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
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the SeasonCode element
     */
    public String getSeasonCode() {
        return seasonCode;
    }

    /**
     * @return the SizeCode element
     */
    public String getSizeCode() {
        return sizeCode;
    }

    /**
     * @return the SpecialGrade element
     */
    public String getSpecialGrade() {
        return specialGrade;
    }
}
