package obvatia.bl;

import obvatia.exceptions.JarNotFoundException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Reads the versions of the server components. A jar carries its version in its manifest:
 * <ul>
 * <li>Implementation-Version: major.minor.micro, for example "5.3.7"</li>
 * <li>Implementation-Hash: hash of the build (optional)</li>
 * <li>Implementation-Revision: revision number of that build (optional); known pairs of hash
 * and revision are kept in {@link ABSUtil#hashToRevision} for the names of the database
 * scripts.</li>
 * </ul>
 * A component may be installed twice: a patch jar placed before the base jar on the class path.
 * The version lists returned here then hold the base version first and the patch version
 * second.
 */
public class Version {

    private static final Logger logger = Logger.getLogger(Version.class);

    /** fillVersion type of the SNMP agent. */
    private static final int SNMP_AGENT = 13;
    /** fillVersion type of the fax API. */
    private static final int FAX_API = 14;
    /** fillVersion type of the mail API. */
    private static final int MAIL_API = 15;
    /** fillVersion type of the server tools. */
    private static final int TOOLS = 16;

    private static final String VERSION_ATTRIBUTE = "Implementation-Version";
    private static final String HASH_ATTRIBUTE = "Implementation-Hash";
    private static final String REVISION_ATTRIBUTE = "Implementation-Revision";

    /** A resource every resources jar holds. */
    private static final String RESOURCES_MARKER = "obvatia/res/ServerMessages_Res.properties";

    /**
     * Created when the class loads. isAndroidAppVersionCompatible locks on this object, and
     * fillServerVersion locks on this, so both use one lock for serverImplVersion.
     */
    private static final Version instance = new Version();

    /**
     * Version given on the command line; replaces the versions read from the jars.
     */
    private VersionDto versionManualArgument;

    /**
     * The base server version once it was read, used to check the mobile apps.
     */
    private VersionDto serverImplVersion;

    private Version() {
        super();
    }

    public static Version getInstance() {
        return instance;
    }

    public VersionDto getVersionManualArgument() {
        return versionManualArgument;
    }

    /**
     * Sets the server version given on the command line ("5.3.7" or "5.03.07"); null or an
     * empty text removes it.
     */
    public void setVersionManualArgument(String version) {
        if (version == null || version.trim().isEmpty()) {
            this.versionManualArgument = null;
        } else {
            VersionDto dto = new VersionDto();
            fillFromText(dto, version.trim());
            this.versionManualArgument = dto;
        }
    }

    /**
     * Versions of a server jar: the base version, followed by the patch version when a patch
     * jar is installed.
     *
     * @throws JarNotFoundException when no jar holding the component's class carries a version
     */
    public ArrayList<VersionDto> fillServerVersion(Logger errorLog, VersionEnum component) throws JarNotFoundException {
        // The class name becomes its class file path. For example "obvatia.bl.Main" gives
        // "obvatia/bl/Main.class", which is found in every jar holding the class.
        String resource = component.getClassToInstantiate().replace('.', '/') + ".class";
        ArrayList<VersionDto> versions = readVersions(errorLog, resource);
        if (versions.isEmpty()) {
            throw new JarNotFoundException(component.getClassToInstantiate());
        }
        // Only the base version of the server implementation is kept, and a later call replaces
        // it.
        if (component == VersionEnum.SERVER_IMPL) {
            synchronized (this) {
                serverImplVersion = versions.get(0);
            }
        }
        return versions;
    }

    /**
     * Version of the resources jar (the message bundles); with a patch jar installed, the
     * version of the base jar, which is compared with the base server version.
     *
     * @throws JarNotFoundException when no resources jar carries a version
     */
    public VersionDto fillResourcesVersion(Logger errorLog) throws JarNotFoundException {
        ArrayList<VersionDto> versions = readVersions(errorLog, RESOURCES_MARKER);
        if (versions.isEmpty()) {
            throw new JarNotFoundException("resources.jar");
        }
        // A patch version, if any, is dropped here.
        return versions.get(0);
    }

    /**
     * Versions of an optional component: 13 SNMP agent, 14 fax API, 15 mail API, 16 tools.
     * The base version comes first, the patch version second when there is one.
     *
     * @throws JarNotFoundException when the component is not installed
     */
    public ArrayList<VersionDto> fillVersion(Logger errorLog, int type) throws JarNotFoundException {
        String packagePath;
        String jarName;
        switch (type) {
            case SNMP_AGENT:
                packagePath = "obvatia/snmp/";
                jarName = "ABSSnmpAgent.jar";
                break;
            case FAX_API:
                packagePath = "obvatia/fax/";
                jarName = "ABSFaxAPI.jar";
                break;
            case MAIL_API:
                packagePath = "obvatia/mail/";
                jarName = "ABSMailAPI.jar";
                break;
            case TOOLS:
                packagePath = "obvatia/tools/";
                jarName = "ABSTools.jar";
                break;
            default:
                // An unknown type throws IllegalArgumentException, not JarNotFoundException, so
                // callers cannot mistake it for a missing jar.
                throw new IllegalArgumentException("Unknown version type " + type);
        }
        // The path ends with '/', so it is looked up as the package directory entry in the jar,
        // not as a class file.
        ArrayList<VersionDto> versions = readVersions(errorLog, packagePath);
        if (versions.isEmpty()) {
            throw new JarNotFoundException(jarName);
        }
        return versions;
    }

    /**
     * Sets the database version from the column names of table ABSSOLUTEDBVERSION: the digits of
     * each name are the major, minor and (when there is a third column) micro number. For
     * example the columns V5, R03, M07 give 5.03.07.
     */
    public void setDBVersion(VersionDto dbVersion, String majorColumn, String minorColumn, String microColumn) {
        dbVersion.setMajor(digitsOf(majorColumn));
        dbVersion.setMinor(digitsOf(minorColumn));
        // Without a micro column the micro number stays null, and version type 2 keeps it out of
        // the check. V5, R03 gives 5.3 with type 2; V5, R03, M07 gives 5.3.7 with type 3.
        dbVersion.setMicro(microColumn == null ? null : digitsOf(microColumn));
        dbVersion.setVersionType(microColumn == null ? 2 : 3);
    }

    /**
     * Sets the Oracle version from its text, for example "19.0.0.0.0" gives 19.00.00.
     */
    public void setOracleVersion(VersionDto oracleVersion, String version) {
        fillFromText(oracleVersion, version);
    }

    /**
     * True when there is no patch version or the patch version fits the base version.
     */
    public static boolean compareBaseAndPatchVersions(ArrayList<VersionDto> versions) {
        // Null, an empty list or a single version has no patch to check.
        if (versions == null || versions.size() < 2) {
            return true;
        }
        // The patch is the one checked, so its version type decides whether the micro numbers must
        // match.
        return versions.get(1).isVersionCompatibleTo(versions.get(0));
    }

    /**
     * True when the component versions fit the server versions: the base versions must be
     * compatible and, when both have a patch, the patch versions too. Unless noRevision is set,
     * a component version that carries a hash must also carry the hash of the server version
     * it is compared with.
     */
    public static boolean compareVersions(ArrayList<VersionDto> serverVersions, ArrayList<VersionDto> componentVersions,
            boolean noRevision) {
        // Nothing to compare counts as a mismatch, unlike in compareBaseAndPatchVersions.
        if (serverVersions == null || serverVersions.isEmpty() || componentVersions == null || componentVersions.isEmpty()) {
            return false;
        }
        if (!fits(serverVersions.get(0), componentVersions.get(0), noRevision)) {
            return false;
        }
        // When only one side has a patch, only the base versions are compared.
        if (serverVersions.size() > 1 && componentVersions.size() > 1) {
            return fits(serverVersions.get(1), componentVersions.get(1), noRevision);
        }
        return true;
    }

    /**
     * Whether a mobile app of the given version may work with this server: its major and minor
     * number must be those of the server. An app version that cannot be read is refused; when
     * the server version is not known yet, every readable app version is accepted.
     */
    public static boolean isAndroidAppVersionCompatible(MobileAppCode appCode, String appVersion) {
        if (appVersion == null || appVersion.trim().isEmpty()) {
            logger.warn("No version sent by app " + appCode);
            return false;
        }
        VersionDto app = new VersionDto();
        if (!fillFromText(app, appVersion.trim())) {
            logger.warn("Unreadable version " + appVersion + " sent by app " + appCode);
            return false;
        }
        VersionDto server;
        // The command-line version takes precedence over the one read from the jar. Both are read
        // under the lock fillServerVersion writes under.
        synchronized (instance) {
            server = instance.versionManualArgument != null ? instance.versionManualArgument : instance.serverImplVersion;
        }
        // Until SERVER_IMPL has been read or a command-line version is set, apps are not held
        // back.
        if (server == null) {
            return true;
        }
        // The copy holds only major and minor with type 2, so micro and hash are ignored. Server
        // 5.03.07 accepts app "5.3.1" but not "5.4.0".
        VersionDto majorMinor = new VersionDto(server.getMajor(), server.getMinor(), null, null);
        majorMinor.setVersionType(2);
        boolean compatible = majorMinor.isVersionCompatibleTo(app);
        if (!compatible) {
            logger.warn("App " + appCode + " version " + appVersion + " does not fit server version " + server);
        }
        return compatible;
    }

    private static boolean fits(VersionDto server, VersionDto component, boolean noRevision) {
        // A component without a hash passes on its version alone. A component with a hash fails
        // when the server's hash differs or is null.
        return component.isVersionCompatibleTo(server)
                && (noRevision || component.getHash() == null || component.getHash().equals(server.getHash()));
    }

    /**
     * Versions of the jars holding the resource, in the order base, patch. A resource found
     * more than once lies in a patch jar first (it comes first on the class path) and in the
     * base jar last.
     */
    private ArrayList<VersionDto> readVersions(Logger errorLog, String resource) {
        ArrayList<VersionDto> found = new ArrayList<VersionDto>();
        // Keeps the class path order and drops a jar the loader reports twice.
        Set<String> jars = new LinkedHashSet<String>();
        try {
            ClassLoader loader = Version.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Classes in a plain directory have no jar manifest and are not counted.
                if (!"jar".equals(url.getProtocol())) {
                    continue;
                }
                // Cutting after "!/" leaves the jar itself. For example
                // "jar:file:/lib/a.jar!/obvatia/bl/Main.class" gives "jar:file:/lib/a.jar!/".
                String jar = url.toString().substring(0, url.toString().indexOf("!/") + 2);
                if (!jars.add(jar)) {
                    continue;
                }
                // A jar without a readable version is skipped and takes neither the base nor the
                // patch place.
                VersionDto version = readManifestVersion(errorLog, url);
                if (version != null) {
                    found.add(version);
                }
            }
        } catch (IOException ex) {
            // Versions found before the error are still returned.
            log(errorLog, "Cannot read the version of " + resource + ": " + ex.getMessage());
        }
        // With three or more jars only the first and last are used: found [patch, other, base]
        // gives [base, patch].
        ArrayList<VersionDto> result = new ArrayList<VersionDto>(2);
        if (!found.isEmpty()) {
            // base jar last on the class path, patch jar first
            result.add(found.get(found.size() - 1));
            if (found.size() > 1) {
                result.add(found.get(0));
            }
        }
        return result;
    }

    private VersionDto readManifestVersion(Logger errorLog, URL url) {
        try {
            URLConnection connection = url.openConnection();
            Manifest manifest;
            if (connection instanceof JarURLConnection) {
                // The connection gets its own jar file instead of one from the shared cache.
                connection.setUseCaches(false);
                manifest = ((JarURLConnection) connection).getManifest();
            } else {
                return null;
            }
            if (manifest == null) {
                return null;
            }
            Attributes attributes = manifest.getMainAttributes();
            String text = attributes.getValue(VERSION_ATTRIBUTE);
            if (text == null) {
                return null;
            }
            VersionDto version = new VersionDto();
            // A version text that does not start with two numbers makes the whole jar count as
            // unversioned.
            if (!fillFromText(version, text.trim())) {
                log(errorLog, "Invalid version " + text + " in " + url);
                return null;
            }
            String hash = attributes.getValue(HASH_ATTRIBUTE);
            // The revision is only recorded together with a hash; a revision without a hash is
            // ignored.
            if (hash != null && !hash.trim().isEmpty()) {
                version.setHash(hash.trim());
                String revision = attributes.getValue(REVISION_ATTRIBUTE);
                if (revision != null) {
                    try {
                        // A revision that is not a number is logged, and the version is still
                        // returned.
                        ABSUtil.hashToRevision.put(version.getHash(), Long.valueOf(revision.trim()));
                    } catch (NumberFormatException ex) {
                        log(errorLog, "Invalid revision " + revision + " in " + url);
                    }
                }
            }
            return version;
        } catch (IOException ex) {
            log(errorLog, "Cannot read the manifest of " + url + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Fills major, minor and micro from a text like "5.3.7" or "19.0.0.0.0"; parts after the
     * third are left out, leading zeros are removed. Returns false when the text does not start
     * with at least two numbers.
     */
    private static boolean fillFromText(VersionDto version, String text) {
        if (text == null) {
            return false;
        }
        // Dots, whitespace, underscores and hyphens all separate parts, so "5.3.7-rc" gives 5, 3,
        // 7, rc. Two separators in a row give an empty part, which is not a number.
        String[] parts = text.split("[.\\s_-]");
        if (parts.length < 2 || !isNumber(parts[0]) || !isNumber(parts[1])) {
            return false;
        }
        // parseInt drops leading zeros, so "03" gives "3".
        version.setMajor(String.valueOf(Integer.parseInt(parts[0])));
        version.setMinor(String.valueOf(Integer.parseInt(parts[1])));
        // A third part that is not a number leaves micro as it was, which is null for a new
        // object.
        if (parts.length > 2 && isNumber(parts[2])) {
            version.setMicro(String.valueOf(Integer.parseInt(parts[2])));
        }
        return true;
    }

    private static boolean isNumber(String part) {
        // At most 9 digits means at most 999,999,999, which parseInt always accepts.
        if (part == null || part.isEmpty() || part.length() > 9) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            if (!Character.isDigit(part.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The digits of a column name without leading zeros, for example "R03" gives "3"; "0" when
     * it has none.
     */
    private static String digitsOf(String name) {
        StringBuilder digits = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                if (Character.isDigit(name.charAt(i))) {
                    digits.append(name.charAt(i));
                }
            }
        }
        if (digits.length() == 0) {
            return "0";
        }
        // At most 18 digits are parsed, so Long.parseLong cannot overflow. "V0005" gives "5".
        return String.valueOf(Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits.toString()));
    }

    private static void log(Logger errorLog, String message) {
        // Messages go to the caller's log when one is given, otherwise to this class's log.
        if (errorLog != null) {
            errorLog.warn(message);
        } else {
            logger.warn(message);
        }
    }
}
