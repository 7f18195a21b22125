// XML binding for the ContractsPerCustomerResponse element.

package obvatia.webservice.generated.xmlbindings.contractspercustomerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContractsPerCustomerResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "contractsPerCustomerID" })
@XmlRootElement(name = "ContractsPerCustomerResponse")
public class ContractsPerCustomerResponse {

    // A null list and an empty one both marshal to no ContractsPerCustomerID element.
    @XmlElement(name = "ContractsPerCustomerID")
    protected List<ContractsPerCustomerIDType> contractsPerCustomerID;

    /**
     * Gets the live list of the ContractsPerCustomerID elements; changes to the list are changes of this object.
     *
     * @return the ContractsPerCustomerID elements, never null
     */
    public List<ContractsPerCustomerIDType> getContractsPerCustomerID() {
        // Created lazily because there is no setter; callers add to the returned list.
        if (contractsPerCustomerID == null) {
            contractsPerCustomerID = new ArrayList<>();
        }
        return this.contractsPerCustomerID;
    }
}
