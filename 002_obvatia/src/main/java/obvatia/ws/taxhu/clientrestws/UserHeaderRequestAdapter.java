package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.ws.taxhu.types.UserHeaderType;

import java.util.Date;

/**
 * Builds the user block of a request: login, SHA-512 hash of the password, the first eight digits
 * of the tax number and the request signature. The signature is the SHA3-512 hash of request id,
 * UTC timestamp (yyyyMMddHHmmss), signature key and the invoice hashes collected in the buffer
 * (empty for requests without invoices).
 */
public class UserHeaderRequestAdapter implements ITaxHuAdapter {

    private final PlantTaxExportSettings settings;

    private final String requestId;

    private final StringBuffer invoiceHashes;

    private final Date timestamp;

    public UserHeaderRequestAdapter(PlantTaxExportSettings settings, String requestId, StringBuffer invoiceHashes, Date timestamp) {
        this.settings = settings;
        this.requestId = requestId;
        this.invoiceHashes = invoiceHashes;
        this.timestamp = timestamp;
    }

    @Override
    public Object convert() throws Exception {
        UserHeaderType user = new UserHeaderType();
        user.setLogin(settings.getLogin());
        // A null password is hashed as the empty string.
        user.setPasswordHash(RestClientTaxHUUtil.sha512(settings.getPassword()));
        // Non-digits are removed before cutting, so 12345678-2-42 gives 12345678; a number of
        // eight digits or fewer is sent as is.
        String taxNumber = settings.getTaxNumber() == null ? "" : settings.getTaxNumber().replaceAll("[^0-9]", "");
        user.setTaxNumber(taxNumber.length() > 8 ? taxNumber.substring(0, 8) : taxNumber);
        StringBuilder signature = new StringBuilder();
        // The order is request id, timestamp, sign key, invoice hashes; changing it changes the
        // signature. A null request id appends the text "null".
        signature.append(requestId);
        signature.append(RestClientTaxHUUtil.formatSignatureTimestamp(timestamp));
        signature.append(settings.getSignKey() == null ? "" : settings.getSignKey());
        if (invoiceHashes != null) {
            signature.append(invoiceHashes);
        }
        user.setRequestSignature(RestClientTaxHUUtil.sha3512(signature.toString()));
        return user;
    }
}
