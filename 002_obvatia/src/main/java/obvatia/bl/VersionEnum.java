package obvatia.bl;

/**
 * The server jars whose versions are checked at start-up. Each one is known by a class it
 * contains; the version is read from the manifest of the jar holding that class.
 */
public enum VersionEnum {

    /** The server implementation; its class is also the one to start the server with. */
    SERVER_IMPL("obvatia.bl.Main"),

    /** The interfaces shared by server and clients. */
    SERVER_API("obvatia.api.ManifestApiDummy"),

    /** The classes common to server and clients. */
    SERVER_COMMON("obvatia.common.ManifestCommonDummy");

    private final String classToInstantiate;

    private VersionEnum(String classToInstantiate) {
        this.classToInstantiate = classToInstantiate;
    }

    /**
     * Fully qualified name of the class that identifies the jar.
     */
    public String getClassToInstantiate() {
        // Version.fillServerVersion turns this name into a class file path, so it must name a
        // class packed in that jar.
        return classToInstantiate;
    }
}
