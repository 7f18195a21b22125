// XML binding for the ContractType element.

package obvatia.webservice.generated.xmlbindings.contractspercustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the ContractType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "accountManagerNumber", "code", "continueService", "dateActive", "dateInactive", "nextAnniversaryDate" })
public class ContractType {

    // Field access means JAXB reads and writes these fields directly, not through the methods
    // below. propOrder lists the field names and fixes the element order on output, so renaming a
    // field means changing propOrder too.
    @XmlElement(name = "AccountManagerNumber")
    protected Long accountManagerNumber;
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "ContinueService")
    protected Boolean continueService;
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "NextAnniversaryDate")
    protected DateTimeStamp nextAnniversaryDate;

    /**
     * @return the AccountManagerNumber element
     */
    public Long getAccountManagerNumber() {
        // Null means the element was absent, and the boxed type keeps that apart from 0.
        return accountManagerNumber;
    }

    /**
     * @param value the AccountManagerNumber element
     */
    public void setAccountManagerNumber(long value) {
        // The primitive argument is boxed, so after this call isSetAccountManagerNumber is always
        // true. This setter cannot mark the element absent again.
        this.accountManagerNumber = value;
    }

    /**
     * @return the Code element
     */
    public String getCode() {
        return code;
    }

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * @return the ContinueService element
     */
    public Boolean isContinueService() {
        // Returns null when the element is absent, so unboxing the result directly throws
        // NullPointerException.
        return continueService;
    }

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @param value the DateActive element
     */
    public void setDateActive(DateTimeStamp value) {
        this.dateActive = value;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @param value the DateInactive element
     */
    public void setDateInactive(DateTimeStamp value) {
        this.dateInactive = value;
    }

    /**
     * @return the NextAnniversaryDate element
     */
    public DateTimeStamp getNextAnniversaryDate() {
        return nextAnniversaryDate;
    }

    /**
     * @return true if the AccountManagerNumber element is present
     */
    public boolean isSetAccountManagerNumber() {
        return (this.accountManagerNumber != null);
    }

    /**
     * @return true if the ContinueService element is present
     */
    public boolean isSetContinueService() {
        return (this.continueService != null);
    }

    /**
     * @return true if the DateActive element is present
     */
    public boolean isSetDateActive() {
        return (this.dateActive != null);
    }

    /**
     * @return true if the DateInactive element is present
     */
    public boolean isSetDateInactive() {
        return (this.dateInactive != null);
    }

    /**
     * @return true if the NextAnniversaryDate element is present
     */
    public boolean isSetNextAnniversaryDate() {
        return (this.nextAnniversaryDate != null);
    }
}
