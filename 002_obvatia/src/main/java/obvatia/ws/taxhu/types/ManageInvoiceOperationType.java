package obvatia.ws.taxhu.types;

/**
 * Operation of an invoice sent with manageInvoice: a new invoice, a modifying invoice or a storno.
 */
public enum ManageInvoiceOperationType {
    /**
     * Sent by name, so renaming a constant changes the operation sent.
     */
    CREATE, MODIFY, STORNO
}
