package obvatia.ws.taxhu.types;

/**
 * Processing status of an invoice at the tax authority.
 */
public enum InvoiceStatusType {
    /**
     * Constants go to XML by name, so renaming one changes the XML.
     */
    RECEIVED, PROCESSING, SAVED, DONE, ABORTED
}
