package obvatia.ws.usaepay;

/**
 * Converts between the server's credit card transactions and the gateway's request and response
 * types.
 */
public interface IUsaEPayAdapter {

    /**
     * Returns the converted object: a gateway request for a request adapter, a
     * CreditCardTransaction for a response adapter.
     */
    Object convert();
}
