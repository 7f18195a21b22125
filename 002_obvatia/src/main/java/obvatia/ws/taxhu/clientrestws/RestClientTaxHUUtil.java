package obvatia.ws.taxhu.clientrestws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.HttpStatus;

/**
 * Helpers of the tax authority client: which HTTP statuses are errors, the hashes and the
 * timestamps the requests need, and the decoding of the exchange token.
 */
public final class RestClientTaxHUUtil {

    /** Version of the request schema. */
    public static final String REQUEST_VERSION = "3.0";

    /** Version of the header schema. */
    public static final String HEADER_VERSION = "1.0";

    private RestClientTaxHUUtil() {
    }

    /**
     * Client (4xx) and server (5xx) statuses are errors; a null status counts as an error too.
     */
    public static boolean isError(HttpStatus status) {
        // A missing status is never taken as success; 1xx, 2xx and 3xx statuses are all
        // non-errors.
        return status == null || status.is4xxClientError() || status.is5xxServerError();
    }

    /**
     * The UTC timestamp of the request header, e.g. 2024-01-31T13:05:09.123Z.
     */
    public static String formatHeaderTimestamp(Date timestamp) {
        // A new formatter per call because SimpleDateFormat is not thread-safe. 'Z' is a literal
        // suffix, correct only because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /**
     * The UTC timestamp used in the request signature, e.g. 20240131130509.
     */
    public static String formatSignatureTimestamp(Date timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /**
     * SHA-512 of the UTF-8 text, as upper case hex.
     */
    public static String sha512(String text) throws GeneralSecurityException {
        return hash("SHA-512", text);
    }

    /**
     * SHA3-512 of the UTF-8 text, as upper case hex.
     */
    public static String sha3512(String text) throws GeneralSecurityException {
        return hash("SHA3-512", text);
    }

    private static String hash(String algorithm, String text) throws GeneralSecurityException {
        // A null text is hashed as the empty string instead of throwing. "%02X" gives two upper
        // case hex digits per byte, so a 64-byte digest becomes 128 characters.
        byte[] digest = MessageDigest.getInstance(algorithm).digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Decrypts the BASE64 encoded exchange token with the exchange key (AES-128, ECB, PKCS5
     * padding).
     */
    public static String decodeExchangeToken(String encodedToken, String exchangeKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the raw UTF-8 bytes of the text, so it must be 16, 24 or 32 bytes long; any
        // other length throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(exchangeKey.getBytes(StandardCharsets.UTF_8), "AES"));
        // A wrong key or a damaged token usually fails the padding check and throws
        // BadPaddingException.
        byte[] token = cipher.doFinal(Base64.getDecoder().decode(encodedToken));
        return new String(token, StandardCharsets.UTF_8);
    }
}
