package obvatia.util;

/**
 * A scheme under which the password of a web user is stored. The scheme of a user is named by its
 * passwordEncryption; {@link ABSEncryptionFactory} returns the scheme for that name.
 */
public interface ABSEncryption {

    /**
     * True when plainPassword is the password stored as storedEncryptedPassword for the user.
     * A null password or stored password never matches.
     *
     * @param plainPassword the password as the user typed it
     * @param storedEncryptedPassword the password as the database holds it
     * @param userID id of the web user (part of the stored form of some schemes)
     */
    boolean verify(String plainPassword, String storedEncryptedPassword, long userID);
}
