// XML binding for the ContactPersonFunctionType element.

package obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactPersonFunctionType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "code", "descriptionType" })
public class ContactPersonFunctionType {

    // This type has setters only, for building output. A null field is omitted, and propOrder puts
    // Code before the DescriptionType elements.
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "DescriptionType")
    protected List<ContactPersonFunctionType.DescriptionType> descriptionType;

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the live list of the DescriptionType elements; changes to the list are changes of this object.
     *
     * @return the DescriptionType elements, never null
     */
    public List<ContactPersonFunctionType.DescriptionType> getDescriptionType() {
        // Add to this list to emit descriptions; each entry is one DescriptionType element.
        if (descriptionType == null) {
            descriptionType = new ArrayList<>();
        }
        return this.descriptionType;
    }


    /**
     * The DescriptionType element inside ContactPersonFunctionType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "description", "languageCode" })
    public static class DescriptionType {

        // This has the same two fields as ContactCategoryType.DescriptionType but is a separate
        // class in another package, so an instance of one cannot be used as the other.
        @XmlElement(name = "Description")
        protected String description;
        @XmlElement(name = "LanguageCode")
        protected String languageCode;

        /**
         * @param value the Description element
         */
        public void setDescription(String value) {
            this.description = value;
        }

        /**
         * @param value the LanguageCode element
         */
        public void setLanguageCode(String value) {
            this.languageCode = value;
        }
    }
}
