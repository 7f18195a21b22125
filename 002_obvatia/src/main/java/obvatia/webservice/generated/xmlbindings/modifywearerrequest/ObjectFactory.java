// XML binding: object factory of the modifywearerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.modifywearerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers all three classes of the package. A context built from the package name finds Wearer
 * and WearerEmployment only through these create methods.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package modifywearerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ModifyWearerRequest
     */
    public ModifyWearerRequest createModifyWearerRequest() {
        return new ModifyWearerRequest();
    }

    /**
     * @return a new, empty Wearer
     */
    public Wearer createWearer() {
        return new Wearer();
    }

    /**
     * @return a new, empty WearerEmployment
     */
    public WearerEmployment createWearerEmployment() {
        return new WearerEmployment();
    }
}
