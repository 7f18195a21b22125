// XML binding for the ContactCategoryType element.

package obvatia.webservice.generated.xmlbindings.contactcategorylistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactCategoryType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "code", "defaultContactCategory", "descriptionType" })
public class ContactCategoryType {

    // This type has setters only, because instances are built for output. Null fields are left out
    // of the XML, and the rest are written in propOrder order.
    @XmlElement(name = "Code")
    protected String code;
    // This is a boxed Boolean, so DefaultContactCategory stays null and is omitted until
    // setDefaultContactCategory is called.
    @XmlElement(name = "DefaultContactCategory")
    protected Boolean defaultContactCategory;
    @XmlElement(name = "DescriptionType")
    protected List<ContactCategoryType.DescriptionType> descriptionType;

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * @param value the DefaultContactCategory element
     */
    public void setDefaultContactCategory(boolean value) {
        // The primitive is boxed here, so after any call the element is always written, as true or
        // false.
        this.defaultContactCategory = value;
    }

    /**
     * Gets the live list of the DescriptionType elements; changes to the list are changes of this object.
     *
     * @return the DescriptionType elements, never null
     */
    public List<ContactCategoryType.DescriptionType> getDescriptionType() {
        // Add entries here; each one becomes one DescriptionType element, in list order.
        if (descriptionType == null) {
            descriptionType = new ArrayList<>();
        }
        return this.descriptionType;
    }


    /**
     * The DescriptionType element inside ContactCategoryType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "description", "languageCode" })
    public static class DescriptionType {

        // Leaving either field null drops that child element from its DescriptionType.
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
