// XML binding for the ProductType element.

package obvatia.webservice.generated.xmlbindings.productsoilcountresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countSeq", "deeDeliverySchemeID", "delEvenExchange", "delPointID", "finMethodID", "psTheoreticalWeight", "pTheoreticalWeight", "plpcID", "plpdID", "prodCode", "prodDesc", "productID", "sizeCode", "sizeDesc", "sizeID", "typeOfMerchandise", "wpColor" })
public class ProductType {

    // propOrder lists the Java field names, such as psTheoreticalWeight and pTheoreticalWeight,
    // not the XML names. Renaming a field means updating it there as well.
    @XmlElement(name = "CountSeq")
    protected BigInteger countSeq;
    @XmlElement(name = "DeeDeliverySchemeID")
    protected Long deeDeliverySchemeID;
    @XmlElement(name = "DelEvenExchange")
    protected BigInteger delEvenExchange;
    @XmlElement(name = "DelPointID")
    protected Long delPointID;
    @XmlElement(name = "FinMethodID")
    protected Long finMethodID;
    // The weights are Double, so an unset weight stays null and is left out of the XML. The
    // setters take double and box it.
    @XmlElement(name = "PSTheoreticalWeight")
    protected Double psTheoreticalWeight;
    @XmlElement(name = "PTheoreticalWeight")
    protected Double pTheoreticalWeight;
    @XmlElement(name = "PlpcID")
    protected Long plpcID;
    @XmlElement(name = "PlpdID")
    protected Long plpdID;
    @XmlElement(name = "ProdCode")
    protected String prodCode;
    @XmlElement(name = "ProdDesc")
    protected String prodDesc;
    @XmlElement(name = "ProductID")
    protected Long productID;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;
    @XmlElement(name = "SizeDesc")
    protected String sizeDesc;
    @XmlElement(name = "SizeID")
    protected Long sizeID;
    @XmlElement(name = "TypeOfMerchandise")
    protected BigInteger typeOfMerchandise;
    // The annotation names, not the field names, decide what appears in the XML, for example
    // WPColor and PSTheoreticalWeight.
    @XmlElement(name = "WPColor")
    protected String wpColor;

    /**
     * @param value the CountSeq element
     */
    public void setCountSeq(BigInteger value) {
        // CountSeq, DelEvenExchange and TypeOfMerchandise take BigInteger, and passing null drops
        // the element.
        this.countSeq = value;
    }

    /**
     * @param value the DeeDeliverySchemeID element
     */
    public void setDeeDeliverySchemeID(long value) {
        // The Long ID fields stay null until set. Each setter boxes its primitive, so an ID once
        // set cannot be cleared through the setter.
        this.deeDeliverySchemeID = value;
    }

    /**
     * @param value the DelEvenExchange element
     */
    public void setDelEvenExchange(BigInteger value) {
        this.delEvenExchange = value;
    }

    /**
     * @param value the DelPointID element
     */
    public void setDelPointID(long value) {
        this.delPointID = value;
    }

    /**
     * @param value the FinMethodID element
     */
    public void setFinMethodID(long value) {
        this.finMethodID = value;
    }

    /**
     * @param value the PSTheoreticalWeight element
     */
    public void setPSTheoreticalWeight(double value) {
        this.psTheoreticalWeight = value;
    }

    /**
     * @param value the PTheoreticalWeight element
     */
    public void setPTheoreticalWeight(double value) {
        this.pTheoreticalWeight = value;
    }

    /**
     * @param value the PlpcID element
     */
    public void setPlpcID(long value) {
        this.plpcID = value;
    }

    /**
     * @param value the PlpdID element
     */
    public void setPlpdID(long value) {
        this.plpdID = value;
    }

    /**
     * @param value the ProdCode element
     */
    public void setProdCode(String value) {
        this.prodCode = value;
    }

    /**
     * @param value the ProdDesc element
     */
    public void setProdDesc(String value) {
        this.prodDesc = value;
    }

    /**
     * @param value the ProductID element
     */
    public void setProductID(long value) {
        this.productID = value;
    }

    /**
     * @param value the SizeCode element
     */
    public void setSizeCode(String value) {
        this.sizeCode = value;
    }

    /**
     * @param value the SizeDesc element
     */
    public void setSizeDesc(String value) {
        this.sizeDesc = value;
    }

    /**
     * @param value the SizeID element
     */
    public void setSizeID(long value) {
        this.sizeID = value;
    }

    /**
     * @param value the TypeOfMerchandise element
     */
    public void setTypeOfMerchandise(BigInteger value) {
        this.typeOfMerchandise = value;
    }

    /**
     * @param value the WPColor element
     */
    public void setWPColor(String value) {
        this.wpColor = value;
    }
}
