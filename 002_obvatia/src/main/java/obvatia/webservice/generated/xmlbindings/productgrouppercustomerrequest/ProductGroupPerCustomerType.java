// XML binding for the ProductGroupPerCustomerType element.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupPerCustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "customCode", "customDescription", "customerNumber", "invoiceGroupingCode", "numberSoilTickets", "productGroupCode" })
public class ProductGroupPerCustomerType {

    // Element names and propOrder match the response package's class of the same name. Changing
    // one without the other makes the two disagree.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "CustomCode")
    protected String customCode;
    @XmlElement(name = "CustomDescription")
    protected String customDescription;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "InvoiceGroupingCode")
    protected String invoiceGroupingCode;
    // NumberSoilTickets has no isSet check and returns null when absent.
    @XmlElement(name = "NumberSoilTickets")
    protected BigInteger numberSoilTickets;
    @XmlElement(name = "ProductGroupCode")
    protected String productGroupCode;

    /**
     * @return the Active element
     */
    public Boolean isActive() {
        // Unlike ProductGroupType.isActive, this returns the Boolean itself, so it is null when
        // Active is absent. Unboxing it then throws NullPointerException.
        return active;
    }

    /**
     * @return the CustomCode element
     */
    public String getCustomCode() {
        return customCode;
    }

    /**
     * @return the CustomDescription element
     */
    public String getCustomDescription() {
        return customDescription;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent reads as 0 here, and unlike the string fields there is no isSet check, so 0 and
        // absent cannot be told apart.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the InvoiceGroupingCode element
     */
    public String getInvoiceGroupingCode() {
        return invoiceGroupingCode;
    }

    /**
     * @return the NumberSoilTickets element
     */
    public BigInteger getNumberSoilTickets() {
        return numberSoilTickets;
    }

    /**
     * @return the ProductGroupCode element
     */
    public String getProductGroupCode() {
        return productGroupCode;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        return (this.active != null);
    }

    /**
     * @return true if the CustomCode element is present
     */
    public boolean isSetCustomCode() {
        return (this.customCode != null);
    }

    /**
     * @return true if the CustomDescription element is present
     */
    public boolean isSetCustomDescription() {
        return (this.customDescription != null);
    }

    /**
     * @return true if the InvoiceGroupingCode element is present
     */
    public boolean isSetInvoiceGroupingCode() {
        return (this.invoiceGroupingCode != null);
    }
}
