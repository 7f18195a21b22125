// XML binding for the UniquePLPDPType element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UniquePLPDPType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "departmentNumber", "distributionPointNumber", "finishingMethodCode", "productCode", "sizeDefinitionCode" })
public class UniquePLPDPType {

    // Because of field access, JAXB reads and writes these fields directly, so the getters below
    // play no part in marshalling. Each field must stay listed in propOrder, which also fixes the
    // order of the elements.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    // The department number is a BigInteger with no range limit, while the customer and
    // distribution point numbers are Long.
    @XmlElement(name = "DepartmentNumber")
    protected BigInteger departmentNumber;
    @XmlElement(name = "DistributionPointNumber")
    protected Long distributionPointNumber;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "SizeDefinitionCode")
    protected String sizeDefinitionCode;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // A null field means the element was absent. The caller then gets 0 and cannot tell a
        // missing number from an explicit 0.
        if (customerNumber == null) {
            return 0;
        }
        // Auto-unboxing is safe here only because null was handled just above.
        return customerNumber;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        // The primitive is boxed, so once set the element is always written. This setter cannot
        // make it absent again.
        this.customerNumber = value;
    }

    /**
     * @return the DepartmentNumber element
     */
    public BigInteger getDepartmentNumber() {
        return departmentNumber;
    }

    /**
     * @param value the DepartmentNumber element
     */
    public void setDepartmentNumber(BigInteger value) {
        this.departmentNumber = value;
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
     * @param value the DistributionPointNumber element
     */
    public void setDistributionPointNumber(long value) {
        this.distributionPointNumber = value;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @param value the FinishingMethodCode element
     */
    public void setFinishingMethodCode(String value) {
        this.finishingMethodCode = value;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @param value the ProductCode element
     */
    public void setProductCode(String value) {
        this.productCode = value;
    }

    /**
     * @return the SizeDefinitionCode element
     */
    public String getSizeDefinitionCode() {
        return sizeDefinitionCode;
    }

    /**
     * @param value the SizeDefinitionCode element
     */
    public void setSizeDefinitionCode(String value) {
        this.sizeDefinitionCode = value;
    }
}
