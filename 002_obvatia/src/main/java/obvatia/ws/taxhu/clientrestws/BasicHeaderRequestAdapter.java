/*
 * Fills a BasicHeaderType with the given request id and timestamp, plus the fixed request and
 * header versions from RestClientTaxHUUtil; each convert call makes a new header.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.ws.taxhu.types.BasicHeaderType;

import java.util.Date;

/**
 * Builds the header of a request from its request id and timestamp.
 */
public class BasicHeaderRequestAdapter implements ITaxHuAdapter {

    private final String requestId;

    private final Date timestamp;

    public BasicHeaderRequestAdapter(String requestId, Date timestamp) {
        this.requestId = requestId;
        this.timestamp = timestamp;
    }

    @Override
    public Object convert() {
        BasicHeaderType header = new BasicHeaderType();
        header.setRequestId(requestId);
        // The Date is turned into the header's text form by RestClientTaxHUUtil.
        header.setTimestamp(RestClientTaxHUUtil.formatHeaderTimestamp(timestamp));
        header.setRequestVersion(RestClientTaxHUUtil.REQUEST_VERSION);
        header.setHeaderVersion(RestClientTaxHUUtil.HEADER_VERSION);
        return header;
    }
}
