// XML binding: object factory of the contactcategorylistresponse binding classes.

package obvatia.webservice.generated.xmlbindings.contactcategorylistresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses these create methods for every type of the package, the nested DescriptionType
 * included. Its method name joins the outer and inner class names.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contactcategorylistresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactCategoryListResponse
     */
    public ContactCategoryListResponse createContactCategoryListResponse() {
        return new ContactCategoryListResponse();
    }

    /**
     * @return a new, empty ContactCategoryType
     */
    public ContactCategoryType createContactCategoryType() {
        return new ContactCategoryType();
    }

    /**
     * @return a new, empty ContactCategoryType.DescriptionType
     */
    public ContactCategoryType.DescriptionType createContactCategoryTypeDescriptionType() {
        return new ContactCategoryType.DescriptionType();
    }
}
