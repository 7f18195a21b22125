// XML binding for the SalesNoteLine element.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the SalesNoteLine XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "codeUniquely", "discountPercentage", "emblemTemplateCode", "emblems", "finishingMethodCode", "gradeCode", "instructions", "modifications", "productCode", "quantity", "salesEmployee", "salesPrice", "sizeCode" })
public class SalesNoteLine {

    // With field access, JAXB reads and writes these fields directly, so unmarshalling needs no
    // setters. Every field name must appear in propOrder, which fixes the element order on output.
    // Renaming a field without updating propOrder breaks the JAXB context.
    @XmlElement(name = "CodeUniquely")
    protected String codeUniquely;
    // BigDecimal keeps the percentage exact, unlike the Double used for SalesPrice.
    @XmlElement(name = "DiscountPercentage")
    protected BigDecimal discountPercentage;
    @XmlElement(name = "EmblemTemplateCode")
    protected String emblemTemplateCode;
    @XmlElement(name = "Emblems")
    protected List<Emblem> emblems;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "GradeCode")
    protected String gradeCode;
    @XmlElement(name = "Instructions")
    protected String instructions;
    @XmlElement(name = "Modifications")
    protected List<Modification> modifications;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    // BigInteger has no upper bound. intValue or longValue silently drop high-order bits of a
    // value too large for the target type.
    @XmlElement(name = "Quantity")
    protected BigInteger quantity;
    @XmlElement(name = "SalesEmployee")
    protected BigInteger salesEmployee;
    @XmlElement(name = "SalesPrice")
    protected Double salesPrice;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;

    /**
     * @return the CodeUniquely element
     */
    public String getCodeUniquely() {
        return codeUniquely;
    }

    /**
     * @return the DiscountPercentage element
     */
    public BigDecimal getDiscountPercentage() {
        return discountPercentage;
    }

    /**
     * @return the EmblemTemplateCode element
     */
    public String getEmblemTemplateCode() {
        return emblemTemplateCode;
    }

    /**
     * Gets the live list of the Emblems elements; changes to the list are changes of this object.
     *
     * @return the Emblems elements, never null
     */
    public List<Emblem> getEmblems() {
        // The list is created on first call, so a missing Emblems element and an empty one both
        // read as an empty list. Callers fill it by adding to the returned list.
        if (emblems == null) {
            emblems = new ArrayList<>();
        }
        return this.emblems;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @return the GradeCode element
     */
    public String getGradeCode() {
        return gradeCode;
    }

    /**
     * @return the Instructions element
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * Gets the live list of the Modifications elements; changes to the list are changes of this object.
     *
     * @return the Modifications elements, never null
     */
    public List<Modification> getModifications() {
        // Same lazy creation as getEmblems: never null, and changes to the returned list are
        // changes to this line.
        if (modifications == null) {
            modifications = new ArrayList<>();
        }
        return this.modifications;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the Quantity element
     */
    public BigInteger getQuantity() {
        return quantity;
    }

    /**
     * @return the SalesEmployee element
     */
    public BigInteger getSalesEmployee() {
        return salesEmployee;
    }

    /**
     * @return the SalesPrice element, or 0.0 when it is absent
     */
    public double getSalesPrice() {
        // An absent price and an explicit 0.0 look the same here. Call isSetSalesPrice first when
        // the difference matters.
        if (salesPrice == null) {
            return 0.0;
        }
        // Auto-unboxing is reached only after the null check above, so it cannot throw.
        return salesPrice;
    }

    /**
     * @return the SizeCode element
     */
    public String getSizeCode() {
        return sizeCode;
    }

    /**
     * @return true if the DiscountPercentage element is present
     */
    public boolean isSetDiscountPercentage() {
        return (this.discountPercentage != null);
    }

    /**
     * @return true if the EmblemTemplateCode element is present
     */
    public boolean isSetEmblemTemplateCode() {
        return (this.emblemTemplateCode != null);
    }

    /**
     * @return true if the GradeCode element is present
     */
    public boolean isSetGradeCode() {
        return (this.gradeCode != null);
    }

    /**
     * @return true if the SalesEmployee element is present
     */
    public boolean isSetSalesEmployee() {
        return (this.salesEmployee != null);
    }

    /**
     * @return true if the SalesPrice element is present
     */
    public boolean isSetSalesPrice() {
        return (this.salesPrice != null);
    }
}
