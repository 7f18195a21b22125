// XML binding for the ContractsPerCustomerType element.

package obvatia.webservice.generated.xmlbindings.contractspercustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContractsPerCustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contract", "customerNumber" })
public class ContractsPerCustomerType {

    // A null list and an empty one marshal alike, as no Contract element.
    @XmlElement(name = "Contract")
    protected List<ContractType> contract;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;

    /**
     * Gets the live list of the Contract elements; changes to the list are changes of this object.
     *
     * @return the Contract elements, never null
     */
    public List<ContractType> getContract() {
        // Created on first call, so the getter never returns null.
        if (contract == null) {
            contract = new ArrayList<>();
        }
        return this.contract;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent element and an explicit 0 both return 0. There is no isSet method here to tell
        // them apart.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        this.customerNumber = value;
    }
}
