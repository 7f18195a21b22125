/*
 * Part of the stand-in for the report server (a report renderer on another machine, reached over
 * RMI). This is the report request the callers fill in: report file, parameters, target folder
 * and file name, printer and copies. PrintingEngineManager writes it out as plain text.
 */
package obvatia.newprintingengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One report request: the report file (.rpt) with its parameters and where the result goes.
 */
public class ReportEngineNew implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String reportName;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private String pdfExportPath;
    private String fileNameForExport;
    private String printerName;
    private int noOfCopies = 1;
    private InvoiceInfo invoiceInfo;
    private String reportURL;

    public ReportEngineNew(String reportName) {
        this.reportName = reportName;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * The report file name without its .rpt extension, e.g. DeliveryNote for DeliveryNote.rpt.
     */
    public String getReportBaseName() {
        if (reportName == null) {
            return "Report";
        }
        String name = reportName;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.toLowerCase().endsWith(".rpt")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * Sets a report parameter, e.g. "{?PARAM_REPORT_RUN_ID}". Setting a parameter again replaces
     * its value.
     */
    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getPdfExportPath() {
        return pdfExportPath;
    }

    public void setPdfExportPath(String pdfExportPath) {
        this.pdfExportPath = pdfExportPath;
    }

    public String getFileNameForExport() {
        return fileNameForExport;
    }

    /**
     * File name of the export; when not set, the name is built from the report and InvoiceInfo.
     */
    public void setFileNameForExport(String fileNameForExport) {
        this.fileNameForExport = fileNameForExport;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getNoOfCopies() {
        return noOfCopies;
    }

    public void setNoOfCopies(int noOfCopies) {
        this.noOfCopies = noOfCopies;
    }

    public InvoiceInfo getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(InvoiceInfo invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    /**
     * The URL where the rendered report can be fetched, set by PrintingEngineManager.setReportURL.
     */
    public String getReportURL() {
        return reportURL;
    }

    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }

    /**
     * Identifies the document a report is exported for: its number, the document type (1 invoice,
     * 2 statement, 3 appendix or cover page, 4 note or order, 6 web order, 7 delivery note, 8
     * weighing ticket, 9 sales note, 10 client delivery note, 11 direct invoice, 12 consolidated
     * invoice, 13 consolidated child invoice), the debtor or customer number whose folder receives
     * the file, and optionally the e-mail PDF prefix setting with the customer number.
     */
    public static class InvoiceInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long number;
        private final int type;
        private final long debtorNumber;
        private final int emailPdfPrefix;
        private final long customerNumber;

        public InvoiceInfo(long number, int type, long debtorNumber) {
            this(number, type, debtorNumber, 0, 0);
        }

        public InvoiceInfo(long number, int type, long debtorNumber, int emailPdfPrefix, long customerNumber) {
            this.number = number;
            this.type = type;
            this.debtorNumber = debtorNumber;
            this.emailPdfPrefix = emailPdfPrefix;
            this.customerNumber = customerNumber;
        }

        public long getNumber() {
            return number;
        }

        public int getType() {
            return type;
        }

        public long getDebtorNumber() {
            return debtorNumber;
        }

        public int getEmailPdfPrefix() {
            return emailPdfPrefix;
        }

        public long getCustomerNumber() {
            return customerNumber;
        }

        @Override
        public String toString() {
            return "number=" + number + ", type=" + type + ", debtor/customer=" + debtorNumber + ", emailPdfPrefix=" + emailPdfPrefix
                    + ", customer=" + customerNumber;
        }
    }
}
