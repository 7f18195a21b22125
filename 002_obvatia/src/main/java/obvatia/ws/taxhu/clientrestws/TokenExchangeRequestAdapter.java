/*
 * Assembles the tokenExchange request from the plant's tax export settings, as a header and a user
 * block built by the two header adapters.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.ws.taxhu.types.BasicHeaderType;
import obvatia.ws.taxhu.types.TokenExchangeRequest;
import obvatia.ws.taxhu.types.UserHeaderType;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds a tokenExchange request with a new request id of the settings.
 */
public class TokenExchangeRequestAdapter implements ITaxHuAdapter {

    private final PlantTaxExportSettings settings;

    public TokenExchangeRequestAdapter(PlantTaxExportSettings settings) {
        this.settings = settings;
    }

    @Override
    public Object convert() throws Exception {
        TokenExchangeRequest request = new TokenExchangeRequest();
        // The Date is a time-zone-free instant; UTC applies only when it is formatted, as in
        // formatSignatureTimestamp.
        Date timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        String requestId = settings.getRequestID();
        request.setHeader((BasicHeaderType) new BasicHeaderRequestAdapter(requestId, timestamp).convert());
        // Gets the same request id and timestamp as the header, and an empty buffer because this
        // request carries no invoice hashes, so the signature covers only the id, timestamp and
        // signature key.
        request.setUser((UserHeaderType) new UserHeaderRequestAdapter(settings, requestId, new StringBuffer(), timestamp).convert());
        return request;
    }
}
