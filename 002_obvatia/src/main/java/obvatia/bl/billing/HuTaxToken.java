package obvatia.bl.billing;

import java.io.Serializable;
import java.util.Date;

/**
 * Result of the token exchange with the Hungarian tax authority: the decoded exchange token and
 * the end of its validity, or the error code and message when the exchange failed (the decoded
 * token is then null).
 */
public class HuTaxToken implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable between sender and receiver of the same
     * class version.
     */
    private static final long serialVersionUID = 1L;

    private String decodedToken;
    /**
     * java.util.Date keeps the time of day, so validity can be checked to the moment.
     */
    private Date tokenValidityTo;
    private String errorCode;
    private String message;

    public HuTaxToken() {
        super();
    }

    /** The exchange token to send with the invoice requests; null when the exchange failed. */
    public String getDecodedToken() {
        return decodedToken;
    }

    public void setDecodedToken(String decodedToken) {
        this.decodedToken = decodedToken;
    }

    /** End of the validity of the token. */
    public Date getTokenValidityTo() {
        return tokenValidityTo;
    }

    public void setTokenValidityTo(Date tokenValidityTo) {
        this.tokenValidityTo = tokenValidityTo;
    }

    /**
     * Null unless set; nothing here ties it to a null token.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
