// XML binding: object factory of the createorupdateflexfieldrequest binding classes.

package obvatia.webservice.generated.xmlbindings.createorupdateflexfieldrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Method names join the enclosing class names. For example, PredefinedValues inside FlexField
 * inside CreateOrUpdateFlexFieldRequest becomes
 * createCreateOrUpdateFlexFieldRequestFlexFieldPredefinedValues.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package createorupdateflexfieldrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CreateOrUpdateFlexFieldRequest
     */
    public CreateOrUpdateFlexFieldRequest createCreateOrUpdateFlexFieldRequest() {
        return new CreateOrUpdateFlexFieldRequest();
    }

    /**
     * @return a new, empty CreateOrUpdateFlexFieldRequest.FlexField
     */
    public CreateOrUpdateFlexFieldRequest.FlexField createCreateOrUpdateFlexFieldRequestFlexField() {
        // Returns a new FlexField with every field null and no predefined values.
        return new CreateOrUpdateFlexFieldRequest.FlexField();
    }

    /**
     * @return a new, empty CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues
     */
    public CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues createCreateOrUpdateFlexFieldRequestFlexFieldPredefinedValues() {
        return new CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues();
    }
}
