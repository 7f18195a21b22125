// XML binding for the ProductGroupPerCustomerType element.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse;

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

    // The class has setters only. Field access makes JAXB read these fields directly when writing,
    // and any field still null is left out of the XML.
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
    @XmlElement(name = "NumberSoilTickets")
    protected BigInteger numberSoilTickets;
    @XmlElement(name = "ProductGroupCode")
    protected String productGroupCode;

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // Active and CustomerNumber take primitives, so once set they cannot be cleared back to
        // absent through a setter.
        this.active = value;
    }

    /**
     * @param value the CustomCode element
     */
    public void setCustomCode(String value) {
        this.customCode = value;
    }

    /**
     * @param value the CustomDescription element
     */
    public void setCustomDescription(String value) {
        this.customDescription = value;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        this.customerNumber = value;
    }

    /**
     * @param value the InvoiceGroupingCode element
     */
    public void setInvoiceGroupingCode(String value) {
        this.invoiceGroupingCode = value;
    }

    /**
     * @param value the NumberSoilTickets element
     */
    public void setNumberSoilTickets(BigInteger value) {
        // A null here leaves NumberSoilTickets out of the XML. BigInteger allows values of any
        // size.
        this.numberSoilTickets = value;
    }

    /**
     * @param value the ProductGroupCode element
     */
    public void setProductGroupCode(String value) {
        this.productGroupCode = value;
    }
}
