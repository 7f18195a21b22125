/*
 * Stored definition of an invoice appendix. It holds a customer code, a module, a report given by
 * name and type or as a UserDefinedReport, and boolean switches for direct invoices, manual use,
 * residential services and other services. InvoiceAppendix records point to it through their
 * definition field. All members are plain accessors over their own fields, and the second
 * constructor passes the id to PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserDefinedReport;

/**
 * Definition of an invoice appendix: report, sorting and grouping.
 */
public class InvoiceAppendixDefinition extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String customerCode;
    private String description;
    /**
     * The four booleans start false on a new object, and each reports false until its setter is
     * called.
     */
    private boolean directInvoice;
    /**
     * An int type code whose meaning is not enforced here. InvoiceAppendix carries a field of the
     * same name and type.
     */
    private int invoiceAppendixType;
    private boolean manual;
    private String module;
    private boolean otherServices;
    private String reportName;
    private int reportType;
    private boolean residentialServices;
    /**
     * Kept next to reportName and reportType. This class does not choose which of them a caller
     * uses.
     */
    private UserDefinedReport userDefinedReport;

    public InvoiceAppendixDefinition() {
        super();
    }

    public InvoiceAppendixDefinition(long id) {
        super(id);
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDirectInvoice() {
        return directInvoice;
    }

    public void setDirectInvoice(boolean directInvoice) {
        this.directInvoice = directInvoice;
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isOtherServices() {
        return otherServices;
    }

    public void setOtherServices(boolean otherServices) {
        this.otherServices = otherServices;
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

    public boolean isResidentialServices() {
        return residentialServices;
    }

    public void setResidentialServices(boolean residentialServices) {
        this.residentialServices = residentialServices;
    }

    public UserDefinedReport getUserDefinedReport() {
        return userDefinedReport;
    }

    public void setUserDefinedReport(UserDefinedReport userDefinedReport) {
        this.userDefinedReport = userDefinedReport;
    }

}
