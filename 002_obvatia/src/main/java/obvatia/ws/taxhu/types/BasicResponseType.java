/*
 * Base of the response classes in this package. Adapters such as ManageInvoiceResponseAdapter read
 * the result block through it, and that block is null when the reply has none.
 */
package obvatia.ws.taxhu.types;

/**
 * Common part of all responses: header and result.
 */
public class BasicResponseType {

    private BasicHeaderType header;
    private BasicResultType result;

    public BasicResponseType() {
    }

    public BasicHeaderType getHeader() {
        return header;
    }

    public void setHeader(BasicHeaderType header) {
        this.header = header;
    }

    public BasicResultType getResult() {
        return result;
    }

    public void setResult(BasicResultType result) {
        this.result = result;
    }
}
