// XML binding: object factory of the contactpersonfunctionlistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The request type has no elements, so an empty instance from here marshals to just the
 * ContactPersonFunctionListRequest root element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contactpersonfunctionlistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContactPersonFunctionListRequest
     */
    public ContactPersonFunctionListRequest createContactPersonFunctionListRequest() {
        return new ContactPersonFunctionListRequest();
    }
}
