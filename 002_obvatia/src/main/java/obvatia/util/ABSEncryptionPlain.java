package obvatia.util;

/**
 * The scheme of older web users whose password is stored as it was given: the password is
 * compared as is.
 */
public class ABSEncryptionPlain implements ABSEncryption {

    @Override
    public boolean verify(String plainPassword, String storedEncryptedPassword, long userID) {
        if (plainPassword == null || storedEncryptedPassword == null) {
            return false;
        }
        // Exact, case-sensitive comparison. Unlike the SHA256 scheme, neither side is trimmed.
        return plainPassword.equals(storedEncryptedPassword);
    }
}
