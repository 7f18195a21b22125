package obvatia.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obvatia.bl.ServerMgr;

/**
 * Symmetric encryption of the values the program keeps encrypted in the database (passwords of
 * wearers, customers and business units, SFTP settings, approval pin codes, card profile
 * numbers) and of the passwords the mobile apps send.
 * <p>
 * The key is the server setting {@value #KEY_PROPERTY} of absserver.properties: the Base64 text
 * of a 16, 24 or 32 byte AES key. Values are encrypted with AES/CBC/PKCS5Padding and kept as
 * Base64 text. The initialisation vector is derived from the key, so one plain value always
 * gives the same encrypted text: several statements look rows up by the encrypted password
 * (for example "where password = ?"), which only works with a repeatable encryption.
 * <p>
 * null and empty values are passed through unchanged.
 */
public final class ABSCripto {

    /** Server setting (absserver.properties) holding the Base64 text of the AES key. */
    public static final String KEY_PROPERTY = "DataEncryptionKey";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private ABSCripto() {
    }

    /**
     * The encrypted form (Base64 text) of value; null and "" are returned as given.
     *
     * @throws IllegalStateException when the key setting is missing or not a valid AES key
     */
    public static String encryptPassword(String value) {
        // Null and empty values stay unchanged, so an empty column remains empty and does not
        // become a padding block.
        if (value == null || value.length() == 0) {
            return value;
        }
        try {
            // UTF-8 on both sides, so non-ASCII values come back unchanged.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // PKCS5 pads to whole 16-byte blocks. A 5-byte value gives 16 bytes, or 24 Base64
            // characters; a 16-byte value gives 32 bytes, or 44 characters.
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Value could not be encrypted: " + e.getMessage(), e);
        }
    }

    /**
     * The plain value of a text made by {@link #encryptPassword(String)}; null and "" are returned
     * as given.
     *
     * @throws IllegalArgumentException when value is no text encrypted with the configured key
     * @throws IllegalStateException when the key setting is missing or not a valid AES key
     */
    public static String decryptPassword(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        byte[] encrypted;
        try {
            // The Base64 decoder rejects blanks and line breaks, so surrounding ones are trimmed
            // first.
            encrypted = Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Value is not an encrypted text (no Base64)", e);
        }
        // Outside the try, so a key problem comes out as IllegalStateException, not as the
        // IllegalArgumentException of a bad value.
        Cipher cipher = cipher(Cipher.DECRYPT_MODE);
        try {
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key or a value not made by encryptPassword usually fails the padding check.
            // Rarely, it decrypts to wrong text without an error.
            throw new IllegalArgumentException("Value could not be decrypted with the configured key: " + e.getMessage(), e);
        }
    }

    /** A cipher set up with the configured key for the given mode. */
    private static Cipher cipher(int mode) {
        // The key is read on each call, not kept here. Values encrypted under one key do not
        // decrypt under another.
        byte[] key = readKey();
        try {
            // Repeatable initialisation vector: the first 16 bytes of the SHA-256 of the key.
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
            // Cipher objects are not thread-safe, so every call gets its own.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Setting " + KEY_PROPERTY + " is not a valid AES key: " + e.getMessage(), e);
        }
    }

    /** The key bytes of the setting {@value #KEY_PROPERTY}. */
    private static byte[] readKey() {
        String text = serverSettings().getProperty(KEY_PROPERTY);
        if (text == null || text.trim().length() == 0) {
            throw new IllegalStateException("Setting " + KEY_PROPERTY + " is missing in " + ServerMgr.PROPERTY_FILE_NAME);
        }
        byte[] key;
        try {
            key = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Setting " + KEY_PROPERTY + " is not Base64 text", e);
        }
        // AES takes only these lengths: 16, 24 or 32 bytes, which is 24, 32 or 44 Base64
        // characters. The check gives a message naming the setting instead of an
        // InvalidKeyException.
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IllegalStateException("Setting " + KEY_PROPERTY + " must hold 16, 24 or 32 bytes, not " + key.length);
        }
        return key;
    }

    /**
     * The settings of the running server, or, in a process without a started server, the ones of
     * absserver.properties read from the config folder or the class path.
     */
    private static Properties serverSettings() {
        ServerMgr mgr = ServerMgr.getInstance();
        // The settings of a running server come first. The file is read only in a process where
        // none are loaded.
        if (mgr != null && mgr.getProperties() != null) {
            return mgr.getProperties();
        }
        try {
            return ServerMgr.getRefreshedPropertiesFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + ServerMgr.PROPERTY_FILE_NAME + ": " + e.getMessage(), e);
        }
    }
}
