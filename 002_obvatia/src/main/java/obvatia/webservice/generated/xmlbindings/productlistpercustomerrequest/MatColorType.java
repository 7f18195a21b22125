// XML binding for the MatColorType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the MatColorType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "colorCode", "matColor", "sequenceNumber" })
public class MatColorType {

    // An empty ColorCode element unmarshals to an empty string, not null.
    @XmlElement(name = "ColorCode")
    protected String colorCode;
    // MatColor and SequenceNumber are unbounded BigInteger values, so large numbers never
    // overflow. Compare them with equals or compareTo, because == compares references.
    @XmlElement(name = "MatColor")
    protected BigInteger matColor;
    @XmlElement(name = "SequenceNumber")
    protected BigInteger sequenceNumber;

    /**
     * @return the ColorCode element
     */
    public String getColorCode() {
        return colorCode;
    }

    /**
     * @return the MatColor element
     */
    public BigInteger getMatColor() {
        return matColor;
    }

    /**
     * @return the SequenceNumber element
     */
    public BigInteger getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return true if the ColorCode element is present
     */
    public boolean isSetColorCode() {
        // Only an absent element leaves the field null. An empty ColorCode element counts as set.
        return (this.colorCode != null);
    }
}
