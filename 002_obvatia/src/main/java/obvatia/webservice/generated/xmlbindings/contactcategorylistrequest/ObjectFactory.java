// XML binding: object factory of the contactcategorylistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.contactcategorylistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The request carries no elements, so the empty object from this factory is already a complete
 * request.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contactcategorylistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactCategoryListRequest
     */
    public ContactCategoryListRequest createContactCategoryListRequest() {
        return new ContactCategoryListRequest();
    }
}
