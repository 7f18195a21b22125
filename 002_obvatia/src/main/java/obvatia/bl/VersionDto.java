package obvatia.bl;

import java.io.Serializable;

/**
 * Version of a component (server jar, resources, database, Oracle, ...): major, minor and
 * micro number as text, and the hash of the build it comes from (null when unknown).
 * The version type tells how many parts take part in the compatibility check and in the short
 * text form: 2 compares major.minor, 3 compares major.minor.micro.
 */
public class VersionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String major;
    private String minor;
    private String micro;
    private String hash;
    /**
     * Type 2 by default, so micro is not compared until setVersionType(3) is called. The
     * four-argument constructor keeps this default.
     */
    private int versionType = 2;

    public VersionDto() {
        super();
    }

    public VersionDto(String major, String minor, String micro, String hash) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.hash = hash;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    /**
     * Micro number, null when the version has only major and minor (for example a database
     * version at the start of a release).
     */
    public String getMicro() {
        return micro;
    }

    public void setMicro(String micro) {
        this.micro = micro;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getVersionType() {
        return versionType;
    }

    public void setVersionType(int versionType) {
        this.versionType = versionType;
    }

    /**
     * Whether this version fits the other one: same major and minor number and, for version
     * type 3, the same micro number (a missing micro counts as 0). Numbers are compared by
     * value, so "5.03" fits "5.3". Never compatible with null.
     */
    public boolean isVersionCompatibleTo(VersionDto other) {
        if (other == null) {
            return false;
        }
        // Only this object's version type decides whether micro is compared, so
        // a.isVersionCompatibleTo(b) may differ from b.isVersionCompatibleTo(a).
        if (toNumber(major) != toNumber(other.major) || toNumber(minor) != toNumber(other.minor)) {
            return false;
        }
        if (versionType >= 3) {
            return toNumber(micro) == toNumber(other.micro);
        }
        return true;
    }

    /**
     * All parts: major.minor[.micro], minor and micro with two digits, for example "5.03.07".
     */
    @Override
    public String toString() {
        return toString(true, false, false);
    }

    public String toString(boolean allParts, boolean addHash) {
        return toString(allParts, addHash, false);
    }

    /**
     * Text of the version.
     *
     * @param allParts  true: all parts known; false: the parts of the version type
     * @param addHash   appends the build hash in brackets when it is known
     * @param shortHash shows only the first 7 characters of the hash
     */
    public String toString(boolean allParts, boolean addHash, boolean shortHash) {
        StringBuilder text = new StringBuilder();
        // A missing major shows as "0", so the text always starts with a number.
        text.append(major == null ? "0" : major).append('.').append(twoDigits(minor));
        // With allParts a known micro is shown whatever the type. Otherwise type 3 always shows
        // micro, as ".00" when it is missing: 5.3 with type 3 gives "5.03.00" with allParts false
        // and "5.03" with allParts true.
        if (micro != null && (allParts || versionType >= 3)) {
            text.append('.').append(twoDigits(micro));
        } else if (micro == null && !allParts && versionType >= 3) {
            text.append(".00");
        }
        if (addHash && hash != null && !hash.isEmpty()) {
            text.append(" (").append(shortHash && hash.length() > 7 ? hash.substring(0, 7) : hash).append(')');
        }
        return text.toString();
    }

    /**
     * The number a version part stands for; empty, missing or not numeric parts count as 0.
     */
    private static int toNumber(String part) {
        if (part == null) {
            return 0;
        }
        try {
            // A part beyond the int range also counts as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Part with at least two digits, for example "3" gives "03"; a missing part gives "00".
     */
    private static String twoDigits(String part) {
        if (part == null || part.isEmpty()) {
            return "00";
        }
        // Parts of two or more digits are kept as they are, so "123" stays "123".
        return part.length() < 2 ? "0" + part : part;
    }
}
