package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.billing.HuTaxToken;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.ws.taxhu.types.TokenExchangeResponse;

/**
 * Turns a tokenExchange response into a HuTaxToken: the token decrypted with the exchange key of
 * the settings, and its validity end. A response without a token gives a HuTaxToken without
 * decoded token, carrying the error code and message.
 */
public class TokenExchangeResponseAdapter implements ITaxHuAdapter {

    private final TokenExchangeResponse response;

    private final PlantTaxExportSettings settings;

    public TokenExchangeResponseAdapter(TokenExchangeResponse response, PlantTaxExportSettings settings) {
        this.response = response;
        this.settings = settings;
    }

    @Override
    public Object convert() throws Exception {
        HuTaxToken token = new HuTaxToken();
        // No token means failure: BasicResponseAdapter puts the error code and message on the new
        // HuTaxToken, and the decoded token stays null.
        if (response == null || response.getEncodedExchangeToken() == null || response.getEncodedExchangeToken().isEmpty()) {
            return new BasicResponseAdapter(response, token).convert();
        }
        // Decryption errors propagate as GeneralSecurityException instead of being recorded on the
        // token.
        token.setDecodedToken(RestClientTaxHUUtil.decodeExchangeToken(response.getEncodedExchangeToken(), settings.getExchangeKey()));
        token.setTokenValidityTo(response.getTokenValidityTo());
        if (response.getResult() != null) {
            token.setErrorCode(response.getResult().getErrorCode());
            token.setMessage(response.getResult().getMessage());
        }
        return token;
    }
}
