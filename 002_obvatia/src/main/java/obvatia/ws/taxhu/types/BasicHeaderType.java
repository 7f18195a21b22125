/*
 * Holds the four header values as plain strings. With field access set for the package, each field
 * name is the element name, so renaming a field changes the XML.
 */
package obvatia.ws.taxhu.types;

/**
 * Header of every request and response: request id, UTC timestamp of the request, request and header version.
 */
public class BasicHeaderType {

    private String requestId;
    /**
     * Kept as ready text rather than a Date, so it must be formatted before it is set, for example
     * with RestClientTaxHUUtil.formatHeaderTimestamp.
     */
    private String timestamp;
    private String requestVersion;
    private String headerVersion;

    public BasicHeaderType() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public void setRequestVersion(String requestVersion) {
        this.requestVersion = requestVersion;
    }

    public String getHeaderVersion() {
        return headerVersion;
    }

    public void setHeaderVersion(String headerVersion) {
        this.headerVersion = headerVersion;
    }
}
