/*
 * Inserts a system user, a local print server, a report server cluster, one workstation with that
 * print server and cluster, one workstation with neither, and a form print configuration with
 * three copies. It refreshes the printing engine's cluster list, logs the user into a REST session
 * on a separate thread, and builds a proxy of IMobileServiceMgr that sends calls over the remote
 * bridge with that UUID. The tests call PrintingApiProcessing through call and compare a report
 * request file and its REPORTPARAM row, the print server address, and the configuration lists of
 * each workstation.
 */
package obvatia.bl.webservices.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F7: the printing REST API asked, in the REST session of its workstation, for the address of a
 * client delivery note's report, for the local print server of a workstation and for the form print
 * configurations of a workstation. Ids 8300201..
 */
public class PrintingApiReportUrlTest {

    private static final long ID = 8300201L;
    /**
     * The first workstation shares its id with the user, print server, cluster and configuration.
     */
    private static final long WORKSTATION = ID;
    private static final long WORKSTATION_WITHOUT_SERVER = ID + 1;
    /**
     * No row is inserted for this id; it appears only as the report parameter that the test reads
     * back.
     */
    private static final long DELIVERY_NOTE = 8300299L;

    /**
     * Set once in startServerAndLogIn and shared by every test.
     */
    private static IMobileServiceMgr serviceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'PRT83', 'PRT83', 'Printing API 83', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            // The address test expects host lps83-host and port 8093 from this row.
            TestServer.update(con, "insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER) "
                    + "values (?, 1, 'LPS83', 'Print server 83', 'lps83-host', 8093)", ID);
            TestServer.update(con, "insert into REPORTSERVERCLUSTER (REPORTSERVERCLUSTER_ID, DESCRIPTION, REPORTTYPE, DEFAULTSERVERCLUSTER, ACTIVE) "
                    + "values (?, 'Report servers 83', 1, 'N', 'Y')", ID);
            // The specific cluster set here is what the request's "cluster 8300201" comes from.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, LOCALPRINTSERVER_ID, "
                    + "SPECIFICREPORTSERVERCLUSTER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'PRT-83', 'Outscan 83', 1, 1, 'Y', ?, ?, 1, CURRENT_TIMESTAMP)",
                    WORKSTATION, ID, ID);
            // Has neither print server nor configuration: it gives the error case of getLPSUrl and
            // an empty configuration list.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'PRT-83B', 'No print server', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WORKSTATION_WITHOUT_SERVER);
            // Three copies, which the list test expects back.
            TestServer.update(con, "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, NUMBEROFCOPIES) "
                    + "values (?, ?, 1, 3)", ID, WORKSTATION);
        }
        // The cluster list is rebuilt so it holds cluster 8300201, and a report server host left
        // on the engine is cleared.
        PrintingEngineManager.getInstance().setAllReportServerClusters(AppServer.getInstance().buildListOfReportServers());
        PrintingEngineManager.getInstance().setReportServerName(null);
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginTransparentUser("prt83", "secret", "PRT-83", "127.0.0.1", false)
                .getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        serviceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void clientDeliveryNoteReportIsAddressedThroughTheWorkstationsCluster() throws Throwable {
        // The returned address is a file URI whose text is the report request.
        String url = (String) call("setReportURLForCDN", PrintingEngineManager.OPERATION_PDF, 1L, DELIVERY_NOTE);
        assertTrue(url, url.endsWith(".pdf"));
        String request = new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8);
        assertTrue(request, request.contains("report=ClientDeliveryNote.rpt"));
        assertTrue(request, request.contains("cluster " + ID));
        assertTrue(request, request.contains("{?PARAM_LANGUAGECODE}=EN"));
        assertTrue(request, request.contains("{?PARAM_WORKSTATION_ID}=" + WORKSTATION));
        // without the resident delivery-note module: one parameter row, the note, under the run id the report is given
        String runID = request.substring(request.indexOf("{?PARAM_REPORT_RUN_ID}=") + 23).split("\\R")[0];
        // Exactly one REPORTPARAM row, holding the note id, is expected under that run id.
        try (Connection con = TestServer.connection();
                PreparedStatement stmt = con.prepareStatement("select NUMBER_VALUE, STRING_VALUE1 from REPORTPARAM where REPORTPARAM_ID = ?")) {
            stmt.setLong(1, Long.parseLong(runID));
            try (ResultSet rs = stmt.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(DELIVERY_NOTE, rs.getLong(1));
                assertTrue(!rs.next());
            }
        }
    }

    @Test
    public void localPrintServerAddressNeedsAPrintServerOnTheWorkstation() throws Throwable {
        assertEquals("http://lps83-host:8093/", call("getLPSUrl", WORKSTATION));
        try {
            // A workstation without a print server is refused with a ServerArchipelException whose
            // message mentions "Local Print Server".
            call("getLPSUrl", WORKSTATION_WITHOUT_SERVER);
            fail("a workstation without a local print server has no address");
        } catch (ServerArchipelException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Local Print Server"));
        }
    }

    @Test
    public void formPrintConfigurationsOfOneWorkstationWithItsPlant() throws Throwable {
        DTOListFormPrintConfiguration list = (DTOListFormPrintConfiguration) call("getListFormPrintConfigurationForWS", WORKSTATION);
        assertEquals(1, list.getFormPrintConfigurations().size());
        assertEquals(ID, list.getFormPrintConfigurations().get(0).getID());
        assertEquals(3, list.getFormPrintConfigurations().get(0).getNumberOfCopies());
        // Here the plant is exactly "P1", with no " | " part, unlike the answer of
        // getListFormPrintConfiguration.
        assertEquals("P1", list.getPlant());
        // A workstation without configurations yields an empty list, not an error.
        assertEquals(0, ((DTOListFormPrintConfiguration) call("getListFormPrintConfigurationForWS", WORKSTATION_WITHOUT_SERVER))
                .getFormPrintConfigurations().size());
    }

    /** A call of the printing API, sent over the server's remote bridge in the REST session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        return serviceMgr.invokeService(PrintingApiProcessing.class, methodName, args);
    }

    /**
     * Runs the call on a new thread named rest-endpoint and waits for it; a failure's cause is
     * thrown as is.
     */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "rest-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
