// XML binding for the ContractsPerCustomerIDType element.

package obvatia.webservice.generated.xmlbindings.contractspercustomerresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractsPerCustomerType;

/**
 * Java binding of the ContractsPerCustomerIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contractsPerCustomer", "contractsPerCustomerID" })
public class ContractsPerCustomerIDType {

    // This uses the request package's ContractsPerCustomerType, so a change to that class changes
    // this response element too.
    @XmlElement(name = "ContractsPerCustomer")
    protected ContractsPerCustomerType contractsPerCustomer;
    @XmlElement(name = "ContractsPerCustomerID")
    protected Long contractsPerCustomerID;

    /**
     * @param value the ContractsPerCustomer element
     */
    public void setContractsPerCustomer(ContractsPerCustomerType value) {
        this.contractsPerCustomer = value;
    }

    /**
     * @param value the ContractsPerCustomerID element
     */
    public void setContractsPerCustomerID(long value) {
        // The long is boxed, so once this is called the ContractsPerCustomerID element is always
        // written.
        this.contractsPerCustomerID = value;
    }
}
