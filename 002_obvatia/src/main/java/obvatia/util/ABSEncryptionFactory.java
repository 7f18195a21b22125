package obvatia.util;

/**
 * Returns the password scheme of a web user from its passwordEncryption: the name stored in
 * WEBUSER ("SHA256", anything else for a password stored as given) or the number the mobile
 * DTOs carry (1 for SHA256, 0 for a password stored as given).
 */
public class ABSEncryptionFactory {

    /** Number of the scheme "SHA256" in the mobile DTOs. */
    public static final int ENCRYPTION_SHA256 = 1;
    /** Number of a password stored as given in the mobile DTOs. */
    public static final int ENCRYPTION_PLAIN = 0;

    public ABSEncryptionFactory() {
    }

    /** The scheme named by passwordEncryption (a WEBUSER passwordencryption value). */
    public ABSEncryption getABSEncryption(String passwordEncryption) {
        // Case and surrounding blanks are ignored, so " sha256 " selects SHA256. null, "" and
        // every other name give the plain scheme.
        if (passwordEncryption != null && ABSEncryptionSHA256.NAME.equalsIgnoreCase(passwordEncryption.trim())) {
            return new ABSEncryptionSHA256();
        }
        return new ABSEncryptionPlain();
    }

    /** The scheme with the number passwordEncryption (see {@link #ENCRYPTION_SHA256}). */
    public ABSEncryption getABSEncryption(int passwordEncryption) {
        // Every number other than 1, not only 0, gives the plain scheme.
        if (passwordEncryption == ENCRYPTION_SHA256) {
            return new ABSEncryptionSHA256();
        }
        return new ABSEncryptionPlain();
    }
}
