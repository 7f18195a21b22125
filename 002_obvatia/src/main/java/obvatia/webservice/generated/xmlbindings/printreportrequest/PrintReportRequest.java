// XML binding for the PrintReportRequest element.

package obvatia.webservice.generated.xmlbindings.printreportrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PrintReportRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "languageCode", "operation", "pdfExportPath", "printerName", "reportName", "reportRunID" })
@XmlRootElement(name = "PrintReportRequest")
public class PrintReportRequest {

    // JAXB fills all fields through field access. The class has getters only, and any absent
    // element reads as null.
    @XmlElement(name = "LanguageCode")
    protected String languageCode;
    @XmlElement(name = "Operation")
    protected BigInteger operation;
    @XmlElement(name = "PDFExportPath")
    protected String pdfExportPath;
    @XmlElement(name = "PrinterName")
    protected String printerName;
    @XmlElement(name = "ReportName")
    protected String reportName;
    @XmlElement(name = "ReportRunID")
    protected BigInteger reportRunID;

    /**
     * @return the LanguageCode element
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @return the Operation element
     */
    public BigInteger getOperation() {
        return operation;
    }

    /**
     * @return the PDFExportPath element
     */
    public String getPDFExportPath() {
        return pdfExportPath;
    }

    /**
     * @return the PrinterName element
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * @return the ReportName element
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @return the ReportRunID element
     */
    public BigInteger getReportRunID() {
        return reportRunID;
    }

    /**
     * @return true if the PDFExportPath element is present
     */
    public boolean isSetPDFExportPath() {
        // An empty PDFExportPath element still counts as present, because it binds to an empty
        // string, not null.
        return (this.pdfExportPath != null);
    }

    /**
     * @return true if the PrinterName element is present
     */
    public boolean isSetPrinterName() {
        // The same holds for PrinterName: an element that is present but empty returns true.
        // Callers that need a name must also check for an empty string.
        return (this.printerName != null);
    }
}
