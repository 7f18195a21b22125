/*
 * Stand-in for the report server: the real one renders Crystal-style .rpt reports on another
 * machine that the server reaches over RMI (host and ports from ServerMgr or from the report
 * server clusters). That renderer cannot be had here, so this class takes the same calls and
 * writes each report request, with its parameters, as plain text:
 *  - an export goes to the file the caller expects (export folder of the request, sub folder of
 *    the debtor/customer number when the InvoiceInfo names one, name <report>_<number>.pdf or the
 *    file name set on the request);
 *  - a print goes to <output dir>/print/<printer>/;
 *  - a report URL request goes to <output dir>/url/ and the file: URL of that file is returned.
 * The output dir is named by the system property obvatia.report.outputdir (default
 * <java.io.tmpdir>/obvatia-reports). Each written report counts as one page.
 */
package obvatia.newprintingengine;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.exceptions.NoReportServerFoundException;

import org.apache.log4j.Logger;

/**
 * Shared entry point to the report server: holds the connection settings and sends print, export
 * and URL requests.
 */
public class PrintingEngineManager {

    private static final Logger logger = Logger.getLogger(PrintingEngineManager.class);

    /** System property naming the folder for prints, URL reports and exports without a folder. */
    public static final String OUTPUT_DIR_PROPERTY = "obvatia.report.outputdir";

    /** Report URL operation: view the report in a browser. */
    public static final int OPERATION_VIEW = 1;

    /** Report URL operation: fetch the rendered PDF. */
    public static final int OPERATION_PDF = 2;

    private static final PrintingEngineManager instance = new PrintingEngineManager();

    private String reportServerName;
    private int reportServerRMIport;
    private int reportServerPort;
    private AppServer appServer;
    private HashMap<Long, ReportServerCluster> allReportServerClusters;
    private Workstation workstationCode;
    private ReportServerCluster workstationCluster;
    private String workstationServerDescription;
    private DbLoggingInfo dbLoggingInfo;
    private String outputDir;
    private boolean connected;
    private int sequence;

    private PrintingEngineManager() {
    }

    public static PrintingEngineManager getInstance() {
        return instance;
    }

    public synchronized String getReportServerName() {
        return reportServerName;
    }

    public synchronized void setReportServerName(String reportServerName) {
        this.reportServerName = reportServerName;
    }

    public synchronized int getReportServerRMIport() {
        return reportServerRMIport;
    }

    public synchronized void setReportServerRMIport(int reportServerRMIport) {
        this.reportServerRMIport = reportServerRMIport;
    }

    public synchronized int getReportServerPort() {
        return reportServerPort;
    }

    /**
     * The HTTP port of the report server, used in report URLs.
     */
    public synchronized void setReportServerPort(int reportServerPort) {
        this.reportServerPort = reportServerPort;
    }

    public synchronized void setAppServer(AppServer appServer) {
        this.appServer = appServer;
    }

    public synchronized HashMap<Long, ReportServerCluster> getAllReportServerClusters() {
        return allReportServerClusters;
    }

    public synchronized void setAllReportServerClusters(HashMap<Long, ReportServerCluster> allReportServerClusters) {
        this.allReportServerClusters = allReportServerClusters;
    }

    /**
     * The workstation the next requests are made for; null clears it.
     */
    public synchronized void setWorkstationCode(Workstation workstation) {
        this.workstationCode = workstation;
    }

    public synchronized void setWorkstationCluster(ReportServerCluster workstationCluster) {
        this.workstationCluster = workstationCluster;
    }

    /**
     * Description of the requesting application server (host:port), written with each request.
     */
    public synchronized void setWorkstationServerDescription(String workstationServerDescription) {
        this.workstationServerDescription = workstationServerDescription;
    }

    public synchronized void setDbLoggingInfo(DbLoggingInfo dbLoggingInfo) {
        this.dbLoggingInfo = dbLoggingInfo;
    }

    /**
     * Reads the settings of the report server side: the output folder (system property
     * obvatia.report.outputdir) and, when no description was set, the description of the
     * application server.
     */
    public synchronized void readSystemSettings() {
        String dir = System.getProperty(OUTPUT_DIR_PROPERTY);
        outputDir = dir != null && !dir.trim().isEmpty() ? dir.trim()
                : new File(System.getProperty("java.io.tmpdir"), "obvatia-reports").getPath();
        if (workstationServerDescription == null && appServer != null) {
            workstationServerDescription = appServer.getHostName() + ":" + appServer.getPortNumber();
        }
    }

    /**
     * Connects to the report server named by setReportServerName, or else to the workstation's
     * cluster or the default active cluster; with no clusters given, to the report server of the
     * server's settings (ServerMgr).
     *
     * @throws NoReportServerFoundException when no report server or cluster is known
     */
    public synchronized void connectReportServer() throws NoReportServerFoundException {
        describeServer();
        // No connection is opened in this stub. Connecting only checks that a report server or
        // cluster can be named, and connected is just a flag. The real class connects to the
        // report server named above.
        connected = true;
    }

    public synchronized void disconnectReportServer() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Prints the report on its printer (the workstation's default printer when none is set).
     *
     * @throws NoReportServerFoundException when no report server or cluster is known
     * @throws ServerArchipelException when the print request cannot be written
     */
    public synchronized void print(ReportEngineNew ren) throws ServerArchipelException {
        String server = describeServer();
        String printer = ren.getPrinterName() == null || ren.getPrinterName().trim().isEmpty() ? "default" : ren.getPrinterName().trim();
        File dir = new File(new File(getOutputDir(), "print"), safeName(printer));
        File target = new File(dir, nextName(ren) + ".txt");
        // Nothing reaches a printer in this stub. One text file is written, whatever getNoOfCopies
        // says. The count only appears in the file and the log.
        writeRequest(target, ren, "PRINT", server, Locale.getDefault(), "PRINTER", 0);
        logger.info("Report " + ren.getReportName() + " printed on " + printer + " (" + ren.getNoOfCopies() + " copies): " + target);
    }

    /**
     * Exports the report as PDF into its export folder and returns the full name of the file, or
     * null when nothing was exported.
     *
     * @param exportPath folder to export to instead of the request's export folder, may be null
     * @param waitForCompletion whether to wait for the renderer; the export here is always done
     *        before this call returns
     */
    public synchronized String exportReportOnServer(ReportEngineNew ren, String exportPath, boolean waitForCompletion)
            throws ServerArchipelException {
        ArrayList<Object> result = exportReportOnServerAndReturnPageCount(ren, exportPath, Locale.getDefault(), "PDF", null, 0);
        return (String) result.get(0);
    }

    /**
     * Exports the report and returns a list with the full file name (String) and the page count
     * (Integer).
     *
     * @param exportPath folder to export to instead of the request's export folder, may be null
     * @param locale locale the report is rendered in
     * @param exportFormat export format, e.g. "PDF"; it gives the file extension
     * @param fileNameForExport file name instead of the request's, may be null
     * @param exportType export type of the calling job, written with the request
     */
    public synchronized ArrayList<Object> exportReportOnServerAndReturnPageCount(ReportEngineNew ren, String exportPath, Locale locale,
            String exportFormat, String fileNameForExport, int exportType) throws ServerArchipelException {
        String server = describeServer();
        String format = exportFormat == null || exportFormat.trim().isEmpty() ? "PDF" : exportFormat.trim();
        File target = exportTarget(ren, exportPath, format, fileNameForExport);
        writeRequest(target, ren, "EXPORT", server, locale, format, exportType);
        logger.info("Report " + ren.getReportName() + " exported to " + target);
        ArrayList<Object> result = new ArrayList<Object>(2);
        result.add(target.getAbsolutePath());
        result.add(Integer.valueOf(1));
        return result;
    }

    /**
     * Renders the report for the given operation (1 view, 2 PDF), stores the URL of the result on
     * the request and returns it.
     */
    public synchronized String setReportURL(int operation, ReportEngineNew ren) throws ServerArchipelException {
        String server = describeServer();
        // For OPERATION_PDF the file is named .pdf but holds the plain-text request, not a
        // rendered PDF.
        File target = new File(new File(getOutputDir(), "url"), nextName(ren) + (operation == OPERATION_PDF ? ".pdf" : ".txt"));
        writeRequest(target, ren, "URL operation " + operation, server, Locale.getDefault(), operation == OPERATION_PDF ? "PDF" : "VIEW", 0);
        // The returned URL is the file: URL of the written file, not an HTTP URL on the report
        // server. reportServerPort is not used in it, although its setter names it as the port of
        // report URLs.
        String url = target.toURI().toString();
        ren.setReportURL(url);
        return url;
    }

    private File getOutputDir() {
        if (outputDir == null) {
            readSystemSettings();
        }
        return new File(outputDir);
    }

    /**
     * Names the report server the next request goes to.
     */
    private String describeServer() throws NoReportServerFoundException {
        if (reportServerName != null && !reportServerName.trim().isEmpty()) {
            return reportServerName.trim() + ":" + reportServerRMIport + " (http " + reportServerPort + ")";
        }
        if (workstationCluster != null) {
            return "cluster " + workstationCluster.getID() + " " + workstationCluster.getDescription();
        }
        if (allReportServerClusters != null) {
            for (ReportServerCluster cluster : allReportServerClusters.values()) {
                if (cluster != null && cluster.isActive() && cluster.isDefaultServerCluster()) {
                    return "cluster " + cluster.getID() + " " + cluster.getDescription();
                }
            }
        } else {
            // no server named and no cluster given: the report server of the server's settings, as the server's print paths name it
            return ServerMgr.getInstance().getReportServerHost() + ":" + ServerMgr.getInstance().getReportServerRMIPort();
        }
        throw new NoReportServerFoundException("No report server defined"
                + (workstationCode != null ? " for workstation " + workstationCode.getCode() : ""));
    }

    private File exportTarget(ReportEngineNew ren, String exportPath, String format, String fileNameForExport) {
        String folder = exportPath != null ? exportPath : ren.getPdfExportPath();
        File dir = folder != null && !folder.trim().isEmpty() ? new File(folder) : new File(getOutputDir(), "export");
        String extension = "." + format.toLowerCase(Locale.ROOT);
        String name = fileNameForExport != null ? fileNameForExport : ren.getFileNameForExport();
        // A file name that is really a folder (some callers pass the export folder) is ignored.
        if (name != null && !name.trim().isEmpty() && !new File(name).isDirectory() && !new File(dir, name).isDirectory()) {
            File named = new File(name);
            if (!named.isAbsolute()) {
                named = new File(dir, name);
            }
            return named.getName().toLowerCase(Locale.ROOT).endsWith(extension) ? named : new File(named.getPath() + extension);
        }
        ReportEngineNew.InvoiceInfo info = ren.getInvoiceInfo();
        if (info == null) {
            return new File(dir, nextName(ren) + extension);
        }
        if (info.getDebtorNumber() != 0) {
            dir = new File(dir, String.valueOf(info.getDebtorNumber()));
        }
        StringBuilder fileName = new StringBuilder();
        if (info.getEmailPdfPrefix() != 0 && info.getCustomerNumber() != 0) {
            fileName.append(info.getCustomerNumber()).append('_');
        }
        fileName.append(ren.getReportBaseName()).append('_').append(info.getNumber()).append(extension);
        return new File(dir, fileName.toString());
    }

    private String nextName(ReportEngineNew ren) {
        sequence++;
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + sequence + "_" + safeName(ren.getReportBaseName());
    }

    private static String safeName(String name) {
        return name.replaceAll("[^0-9A-Za-z._-]", "_");
    }

    private void writeRequest(File target, ReportEngineNew ren, String action, String server, Locale locale, String format, int exportType)
            throws ServerArchipelException {
        try {
            writeRequestFile(target, ren, action, server, locale, format, exportType);
        } catch (IOException e) {
            throw new ServerArchipelException("Report " + ren.getReportName() + " could not be written to " + target, e.getMessage(), e);
        }
    }

    private void writeRequestFile(File target, ReportEngineNew ren, String action, String server, Locale locale, String format, int exportType)
            throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        String nl = System.lineSeparator();
        StringBuilder text = new StringBuilder();
        text.append("Report request").append(nl);
        text.append("action=").append(action).append(nl);
        text.append("report=").append(ren.getReportName()).append(nl);
        text.append("format=").append(format).append(nl);
        text.append("locale=").append(locale).append(nl);
        text.append("exportType=").append(exportType).append(nl);
        text.append("reportServer=").append(server).append(nl);
        if (workstationServerDescription != null) {
            text.append("requestedBy=").append(workstationServerDescription).append(nl);
        }
        if (workstationCode != null) {
            text.append("workstation=").append(workstationCode.getCode()).append(nl);
        }
        if (dbLoggingInfo != null) {
            text.append("logging=").append(dbLoggingInfo).append(nl);
        }
        if (ren.getPrinterName() != null) {
            text.append("printer=").append(ren.getPrinterName()).append(nl);
        }
        text.append("copies=").append(ren.getNoOfCopies()).append(nl);
        if (ren.getInvoiceInfo() != null) {
            text.append("document=").append(ren.getInvoiceInfo()).append(nl);
        }
        text.append("pages=1").append(nl);
        text.append("parameters:").append(nl);
        for (Map.Entry<String, String> parameter : ren.getParameters().entrySet()) {
            text.append(parameter.getKey()).append('=').append(parameter.getValue()).append(nl);
        }
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }

    /**
     * Who asked for a report, logged with the request: system user, workstation code and business
     * unit code.
     */
    public static class DbLoggingInfo {

        private final String sysUser;
        private final String workstationCode;
        private final String businessUnitCode;

        public DbLoggingInfo(String sysUser, String workstationCode, String businessUnitCode) {
            this.sysUser = sysUser;
            this.workstationCode = workstationCode;
            this.businessUnitCode = businessUnitCode;
        }

        public String getSysUser() {
            return sysUser;
        }

        public String getWorkstationCode() {
            return workstationCode;
        }

        public String getBusinessUnitCode() {
            return businessUnitCode;
        }

        @Override
        public String toString() {
            return "user=" + sysUser + ", workstation=" + workstationCode + ", businessUnit=" + businessUnitCode;
        }
    }
}
