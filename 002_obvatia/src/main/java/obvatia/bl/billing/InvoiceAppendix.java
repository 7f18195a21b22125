/*
 * Stored record of an appendix printed with an invoice. It holds a code, description, type, report
 * name and report type, and a link to the InvoiceAppendixDefinition it belongs to. Apart from the
 * two constructors, which hand over to PersistentObject, every member is a plain accessor.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Appendix printed with an invoice.
 */
public class InvoiceAppendix extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    /**
     * Held by reference. Its own report name and type are separate from the reportName and
     * reportType fields kept here.
     */
    private InvoiceAppendixDefinition invoiceAppendixDefinition;
    private int invoiceAppendixType;
    private String reportName;
    private int reportType;

    public InvoiceAppendix() {
        super();
    }

    /**
     * Passes the id of an existing record to PersistentObject. The no-argument form leaves the id
     * to PersistentObject's default.
     */
    public InvoiceAppendix(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InvoiceAppendixDefinition getInvoiceAppendixDefinition() {
        return invoiceAppendixDefinition;
    }

    public void setInvoiceAppendixDefinition(InvoiceAppendixDefinition invoiceAppendixDefinition) {
        this.invoiceAppendixDefinition = invoiceAppendixDefinition;
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

}
