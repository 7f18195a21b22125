package obvatia.ws.taxhu.types;

/**
 * User block of a request: technical user login, SHA-512 hash of its password, the first eight digits of the tax number and the request signature.
 */
public class UserHeaderType {

    private String login;
    /**
     * Holds the SHA-512 hash as given; nothing here hashes or checks it.
     */
    private String passwordHash;
    /**
     * Nothing here cuts a longer tax number down to its first eight digits or checks its length.
     */
    private String taxNumber;
    private String requestSignature;

    public UserHeaderType() {
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getRequestSignature() {
        return requestSignature;
    }

    public void setRequestSignature(String requestSignature) {
        this.requestSignature = requestSignature;
    }
}
