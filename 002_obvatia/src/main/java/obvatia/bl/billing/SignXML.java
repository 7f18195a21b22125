package obvatia.bl.billing;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Delivery signature uploaded by the route assistant device for a stop: the stop and route it
 * belongs to and the signature picture (sent as base64 text).
 */
public class SignXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1 so that a value without a stop part can be told from stop 0. routeID stays 0 in
     * that case.
     */
    private long stopID = -1;
    private long routeID;
    private String signBmpStr;

    public SignXML() {
        super();
    }

    /**
     * Takes the attribute value "stopID_routeID" sent by the device; a missing route part keeps
     * route 0.
     */
    public void setStop_Route(String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        // For example, "12_34" gives stop 12 and route 34, "12" gives stop 12, and "_34" keeps
        // stop -1 and sets route 34. Parts after the second are ignored. A part that is not a
        // number throws NumberFormatException.
        String[] parts = value.trim().split("_");
        if (parts[0].length() > 0) {
            this.stopID = Long.parseLong(parts[0]);
        }
        if (parts.length > 1 && parts[1].length() > 0) {
            this.routeID = Long.parseLong(parts[1]);
        }
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public String getSignBmpStr() {
        return signBmpStr;
    }

    /** The signature picture as sent by the device (base64 text). */
    public void setSignBmpStr(String signBmpStr) {
        this.signBmpStr = signBmpStr;
    }

    /**
     * The signature picture bytes: the base64 text decoded; text that is no base64 is returned as
     * its ISO-8859-1 bytes. Null without signature.
     */
    public byte[] getSignBmp() {
        if (signBmpStr == null || signBmpStr.trim().length() == 0) {
            return null;
        }
        try {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
            // It still throws on malformed padding, and that case falls through to the catch
            // below.
            return Base64.getMimeDecoder().decode(signBmpStr.trim());
        } catch (IllegalArgumentException ex) {
            // ISO-8859-1 maps each char to a single byte, so the raw text comes back unchanged as
            // the picture bytes.
            return signBmpStr.getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
