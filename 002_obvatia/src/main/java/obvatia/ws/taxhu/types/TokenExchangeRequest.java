package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request for a data exchange token.
 */
@XmlRootElement(name = "TokenExchangeRequest")
public class TokenExchangeRequest extends BasicRequestType {

    /**
     * Carries only the header and user block of BasicRequestType.
     */
    public TokenExchangeRequest() {
    }
}
