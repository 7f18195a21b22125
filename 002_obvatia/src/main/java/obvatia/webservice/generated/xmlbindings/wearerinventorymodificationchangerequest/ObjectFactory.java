// XML binding: object factory of the wearerinventorymodificationchangerequest binding classes.

package obvatia.webservice.generated.xmlbindings.wearerinventorymodificationchangerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this registry to create instances of the package's classes while unmarshalling.
 * Each method returns an empty object, so a new binding class in this package needs a matching
 * create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package wearerinventorymodificationchangerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty Modification
     */
    public Modification createModification() {
        return new Modification();
    }

    /**
     * @return a new, empty ModificationChange
     */
    public ModificationChange createModificationChange() {
        return new ModificationChange();
    }

    /**
     * @return a new, empty WearerInventoryModificationChangeRequest
     */
    public WearerInventoryModificationChangeRequest createWearerInventoryModificationChangeRequest() {
        return new WearerInventoryModificationChangeRequest();
    }

    /**
     * @return a new, empty WearerInventoryModificationChangeType
     */
    public WearerInventoryModificationChangeType createWearerInventoryModificationChangeType() {
        return new WearerInventoryModificationChangeType();
    }
}
