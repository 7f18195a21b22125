// XML binding: object factory of the contactpersonfunctionlistresponse binding classes.

package obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry for the package's three types. The nested DescriptionType gets its own
 * create method, named from its outer and inner class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contactpersonfunctionlistresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactPersonFunctionListResponse
     */
    public ContactPersonFunctionListResponse createContactPersonFunctionListResponse() {
        return new ContactPersonFunctionListResponse();
    }

    /**
     * @return a new, empty ContactPersonFunctionType
     */
    public ContactPersonFunctionType createContactPersonFunctionType() {
        return new ContactPersonFunctionType();
    }

    /**
     * @return a new, empty ContactPersonFunctionType.DescriptionType
     */
    public ContactPersonFunctionType.DescriptionType createContactPersonFunctionTypeDescriptionType() {
        return new ContactPersonFunctionType.DescriptionType();
    }
}
