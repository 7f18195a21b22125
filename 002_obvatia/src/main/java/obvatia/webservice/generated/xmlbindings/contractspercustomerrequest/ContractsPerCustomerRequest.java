// XML binding for the ContractsPerCustomerRequest element.

package obvatia.webservice.generated.xmlbindings.contractspercustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContractsPerCustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contractsPerCustomer" })
@XmlRootElement(name = "ContractsPerCustomerRequest")
public class ContractsPerCustomerRequest {

    // Stays null until the getter runs or unmarshalling fills it. A null list and an empty one
    // both marshal to no ContractsPerCustomer element.
    @XmlElement(name = "ContractsPerCustomer")
    protected List<ContractsPerCustomerType> contractsPerCustomer;

    /**
     * Gets the live list of the ContractsPerCustomer elements; changes to the list are changes of this object.
     *
     * @return the ContractsPerCustomer elements, never null
     */
    public List<ContractsPerCustomerType> getContractsPerCustomer() {
        // Created lazily so callers add items to the returned list, since there is no setter.
        if (contractsPerCustomer == null) {
            contractsPerCustomer = new ArrayList<>();
        }
        return this.contractsPerCustomer;
    }
}
