// XML binding for the AddressType element.

package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddressType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "city", "county", "state", "street", "street2", "zipcode" })
public class AddressType {

    // With field access, JAXB reads and fills these fields directly and bypasses the accessors.
    // propOrder fixes the order of the written elements, so a renamed field must also be renamed
    // in propOrder, or creating the JAXBContext fails.
    @XmlElement(name = "City")
    protected String city;
    @XmlElement(name = "County")
    protected String county;
    @XmlElement(name = "State")
    protected String state;
    @XmlElement(name = "Street")
    protected String street;
    // Street2 is a separate optional element. A null field is left out of the marshalled XML
    // rather than written empty.
    @XmlElement(name = "Street2")
    protected String street2;
    // Zipcode is text, so a code with leading zeros keeps them as given.
    @XmlElement(name = "Zipcode")
    protected String zipcode;

    /**
     * @return the City element
     */
    public String getCity() {
        return city;
    }

    /**
     * @param value the City element
     */
    public void setCity(String value) {
        this.city = value;
    }

    /**
     * @return the County element
     */
    public String getCounty() {
        return county;
    }

    /**
     * @param value the County element
     */
    public void setCounty(String value) {
        this.county = value;
    }

    /**
     * @return the State element
     */
    public String getState() {
        return state;
    }

    /**
     * @param value the State element
     */
    public void setState(String value) {
        this.state = value;
    }

    /**
     * @return the Street element
     */
    public String getStreet() {
        return street;
    }

    /**
     * @param value the Street element
     */
    public void setStreet(String value) {
        this.street = value;
    }

    /**
     * @return the Street2 element
     */
    public String getStreet2() {
        return street2;
    }

    /**
     * @param value the Street2 element
     */
    public void setStreet2(String value) {
        this.street2 = value;
    }

    /**
     * @return the Zipcode element
     */
    public String getZipcode() {
        return zipcode;
    }

    /**
     * @param value the Zipcode element
     */
    public void setZipcode(String value) {
        this.zipcode = value;
    }
}
