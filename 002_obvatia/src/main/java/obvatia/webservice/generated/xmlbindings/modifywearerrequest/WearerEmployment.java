// XML binding for the WearerEmployment element.

package obvatia.webservice.generated.xmlbindings.modifywearerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerEmployment XML type: an employment of the wearer with its operation mode (Add, Update or Delete).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "bank", "cardNumber", "deliveryPoint", "departmentNumber", "dispenseCredit", "distributionPointNumber", "garmentDispenserCode", "locker", "operationMode", "sequenceNumber", "wearerFunctionCode" })
public class WearerEmployment {

    // Each field is null when its element is absent. Only DepartmentNumber and
    // DistributionPointNumber are turned into 0 by their getters.
    @XmlElement(name = "Bank")
    protected String bank;
    @XmlElement(name = "CardNumber")
    protected String cardNumber;
    @XmlElement(name = "DeliveryPoint")
    protected String deliveryPoint;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;
    // BigInteger accepts an integer of any size from the XML. intValue() and longValue() silently
    // drop high bits on oversized values.
    @XmlElement(name = "DispenseCredit")
    protected BigInteger dispenseCredit;
    @XmlElement(name = "DistributionPointNumber")
    protected Long distributionPointNumber;
    @XmlElement(name = "GarmentDispenserCode")
    protected String garmentDispenserCode;
    @XmlElement(name = "Locker")
    protected String locker;
    // Read as a plain string. Nothing in this class checks it against Add, Update or Delete.
    @XmlElement(name = "OperationMode")
    protected String operationMode;
    @XmlElement(name = "SequenceNumber")
    protected BigInteger sequenceNumber;
    @XmlElement(name = "WearerFunctionCode")
    protected String wearerFunctionCode;

    /**
     * @return the Bank element
     */
    public String getBank() {
        return bank;
    }

    /**
     * @return the CardNumber element
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * @return the DeliveryPoint element
     */
    public String getDeliveryPoint() {
        return deliveryPoint;
    }

    /**
     * @return the DepartmentNumber element, or 0 when it is absent
     */
    public long getDepartmentNumber() {
        // Absent reads as 0, the same as an explicit department number 0.
        if (departmentNumber == null) {
            return 0;
        }
        return departmentNumber;
    }

    /**
     * @return the DispenseCredit element
     */
    public BigInteger getDispenseCredit() {
        return dispenseCredit;
    }

    /**
     * @return the DistributionPointNumber element, or 0 when it is absent
     */
    public long getDistributionPointNumber() {
        if (distributionPointNumber == null) {
            return 0;
        }
        return distributionPointNumber;
    }

    /**
     * @return the GarmentDispenserCode element
     */
    public String getGarmentDispenserCode() {
        return garmentDispenserCode;
    }

    /**
     * @return the Locker element
     */
    public String getLocker() {
        return locker;
    }

    /**
     * @return the OperationMode element
     */
    public String getOperationMode() {
        return operationMode;
    }

    /**
     * @return the SequenceNumber element
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return the WearerFunctionCode element
     */
    public String getWearerFunctionCode() {
        return wearerFunctionCode;
    }
}
