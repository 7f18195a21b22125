package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The scheme "SHA256": the password is stored as the SHA-256 digest (lower-case hex text) of
 * "userId:password", so equal passwords of different users are stored differently.
 */
public class ABSEncryptionSHA256 implements ABSEncryption {

    /** The name of this scheme in the passwordencryption column of WEBUSER. */
    public static final String NAME = "SHA256";

    /** The stored form of password for the web user userID. */
    public static String hash(long userID, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // User 42 with password "abc" hashes the text "42:abc". The same password for user 43
            // gives another digest.
            byte[] digest = md.digest((userID + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, so the 32-byte digest always gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean verify(String plainPassword, String storedEncryptedPassword, long userID) {
        if (plainPassword == null || storedEncryptedPassword == null) {
            return false;
        }
        // The stored side is trimmed and compared case-insensitively, so upper-case hex or
        // blank-padded values still match. The typed password is taken as is.
        return hash(userID, plainPassword).equalsIgnoreCase(storedEncryptedPassword.trim());
    }
}
