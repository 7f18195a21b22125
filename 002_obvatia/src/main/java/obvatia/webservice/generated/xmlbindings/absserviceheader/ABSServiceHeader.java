// XML binding for the ABSServiceHeader element.

package obvatia.webservice.generated.xmlbindings.absserviceheader;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ABSServiceHeader XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "application", "customer", "function", "messageID", "transactionType", "version", "webuser" })
@XmlRootElement(name = "ABSServiceHeader")
public class ABSServiceHeader {

    // With field access JAXB reads and writes the fields directly, so unmarshalling needs no
    // setters. The element names must match the XML exactly, including case. propOrder fixes the
    // element order when marshalling.
    @XmlElement(name = "Application")
    protected String application;
    @XmlElement(name = "Customer")
    protected String customer;
    @XmlElement(name = "Function")
    protected String function;
    @XmlElement(name = "MessageID")
    protected String messageID;
    @XmlElement(name = "TransactionType")
    protected String transactionType;
    @XmlElement(name = "Version")
    protected String version;
    // The element is spelled "Webuser" with a lower-case u; XML names are case-sensitive.
    @XmlElement(name = "Webuser")
    protected String webuser;

    /**
     * @return the Application element
     */
    public String getApplication() {
        // Returns null when the element was absent from the message.
        return application;
    }

    /**
     * @return the Customer element
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * @return the Function element
     */
    public String getFunction() {
        return function;
    }

    /**
     * @return the MessageID element
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @return the TransactionType element
     */
    public String getTransactionType() {
        return transactionType;
    }

    /**
     * @return the Version element
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the Webuser element
     */
    public String getWebuser() {
        return webuser;
    }
}
