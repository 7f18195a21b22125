package obvatia.ws.taxhu.types;

/**
 * Request for a data exchange token.
 */
public class TokenExchangeRequest extends BasicRequestType {

    public TokenExchangeRequest() {
    }
}
