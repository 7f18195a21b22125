/*
 * Carries the encrypted data exchange token and its validity window. TokenExchangeResponseAdapter
 * decrypts encodedExchangeToken with the settings' exchange key through
 * RestClientTaxHUUtil.decodeExchangeToken and copies tokenValidityTo. A null or empty token sends
 * the response down the BasicResponseAdapter path instead.
 */
package obvatia.ws.taxhu.types;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response to tokenExchange: the data exchange token, AES-128 (ECB) encrypted with the exchange key and BASE64 encoded, and its validity.
 */
@XmlRootElement(name = "TokenExchangeResponse")
public class TokenExchangeResponse extends BasicResponseType {

    private String encodedExchangeToken;
    /**
     * Both validity ends are java.util.Date fields, so JAXB reads them from dateTime text.
     */
    private Date tokenValidityFrom;
    private Date tokenValidityTo;

    public TokenExchangeResponse() {
    }

    public String getEncodedExchangeToken() {
        return encodedExchangeToken;
    }

    public void setEncodedExchangeToken(String encodedExchangeToken) {
        this.encodedExchangeToken = encodedExchangeToken;
    }

    public Date getTokenValidityFrom() {
        return tokenValidityFrom;
    }

    public void setTokenValidityFrom(Date tokenValidityFrom) {
        this.tokenValidityFrom = tokenValidityFrom;
    }

    public Date getTokenValidityTo() {
        return tokenValidityTo;
    }

    public void setTokenValidityTo(Date tokenValidityTo) {
        this.tokenValidityTo = tokenValidityTo;
    }
}
