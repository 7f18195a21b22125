package obvatia.ws.taxhu.clientrestws;

/**
 * Converts between the server's objects and the request and response types of the tax authority
 * service.
 */
public interface ITaxHuAdapter {

    /**
     * Returns the converted object: a request type for a request adapter, a HuTaxToken or
     * InvoiceHeaderTaxExport for a response adapter.
     */
    Object convert() throws Exception;
}
