// XML binding: object factory of the removeflexfieldrequest binding classes.

package obvatia.webservice.generated.xmlbindings.removeflexfieldrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to create the request and its two nested levels, FlexFieldGroup and
 * FlexField; each method is named after the full nesting path.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package removeflexfieldrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty RemoveFlexFieldRequest
     */
    public RemoveFlexFieldRequest createRemoveFlexFieldRequest() {
        return new RemoveFlexFieldRequest();
    }

    /**
     * @return a new, empty RemoveFlexFieldRequest.FlexFieldGroup
     */
    public RemoveFlexFieldRequest.FlexFieldGroup createRemoveFlexFieldRequestFlexFieldGroup() {
        return new RemoveFlexFieldRequest.FlexFieldGroup();
    }

    /**
     * @return a new, empty RemoveFlexFieldRequest.FlexFieldGroup.FlexField
     */
    public RemoveFlexFieldRequest.FlexFieldGroup.FlexField createRemoveFlexFieldRequestFlexFieldGroupFlexField() {
        return new RemoveFlexFieldRequest.FlexFieldGroup.FlexField();
    }
}
