package obvatia.common;

/**
 * Marks the jar of the classes common to server and clients: the version of that jar is read
 * from the manifest of the jar that holds this class (see obvatia.bl.VersionEnum.SERVER_COMMON).
 * Creating an instance makes sure the class, and so its jar, is loaded.
 */
public class ManifestCommonDummy {

    /** Resource name of this class, used to find the jar holding it. */
    public static final String RESOURCE = ManifestCommonDummy.class.getName().replace('.', '/') + ".class";

    /**
     * Does nothing on purpose; creating an instance only makes sure the class, and so its jar, is
     * loaded.
     */
    public ManifestCommonDummy() {
        super();
    }
}
