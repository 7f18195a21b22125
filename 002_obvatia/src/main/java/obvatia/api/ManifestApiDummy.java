package obvatia.api;

/**
 * Marks the jar of the interfaces shared by server and clients: the version of that jar is read
 * from the manifest of the jar that holds this class (see obvatia.bl.VersionEnum.SERVER_API).
 * Creating an instance makes sure the class, and so its jar, is loaded.
 */
public class ManifestApiDummy {

    /** Resource name of this class, used to find the jar holding it. */
    public static final String RESOURCE = ManifestApiDummy.class.getName().replace('.', '/') + ".class";

    /**
     * Holds no state. Creating an instance only ensures the class is loaded.
     */
    public ManifestApiDummy() {
        super();
    }
}
