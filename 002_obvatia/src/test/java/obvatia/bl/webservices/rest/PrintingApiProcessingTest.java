/*
 * Inserts a system user, two local print servers, a report server cluster, a workstation using the
 * first print server and that cluster, one form print configuration with two copies, and a
 * customer with one packing note. It refreshes the printing engine's cluster list, logs the user
 * into a REST session on a separate thread, and builds a proxy of IMobileServiceMgr that sends
 * calls over the remote bridge with the session UUID. The tests call PrintingApiProcessing through
 * call and read either the returned DTO, the report request file behind a returned address, or the
 * error of the thrown exception. The PDF test also reads the REPORTPARAM row whose id the report
 * request names.
 */
package obvatia.bl.webservices.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F7: the printing REST API, in the REST session of its system user (AppServer.loginTransparentUser):
 * a local print server asks for the form print configurations of its workstations, and a
 * delivery note's PDF address is asked for by note number and business unit code. Ids 88401..,
 * codes MOB*.
 */
public class PrintingApiProcessingTest {

    /**
     * Id of the user, first print server, cluster, workstation, configuration, customer and note
     * number alike.
     */
    private static final long ID = 88401L;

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
                    + "values (?, 'MOBPRINT', 'MOBPRINT', 'Printing API', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            // MOBLPS1 serves workstation MOB-PRT1; MOBLPS2 serves no workstation, the NO_CONTENT
            // case.
            TestServer.update(con, "insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER) "
                    + "values (?, 1, 'MOBLPS1', 'Print server hall 1', 'mob-lps1', 8090)", ID);
            TestServer.update(con, "insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER) "
                    + "values (?, 1, 'MOBLPS2', 'Unused print server', 'mob-lps2', 8090)", ID + 1);
            // This cluster is the workstation's specific cluster; the PDF request is expected to
            // name "cluster 88401".
            TestServer.update(con, "insert into REPORTSERVERCLUSTER (REPORTSERVERCLUSTER_ID, DESCRIPTION, REPORTTYPE, DEFAULTSERVERCLUSTER, ACTIVE) "
                    + "values (?, 'MOB report servers', 1, 'N', 'Y')", ID);
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, LOCALPRINTSERVER_ID, "
                    + "SPECIFICREPORTSERVERCLUSTER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'MOB-PRT1', 'Packing line 1', 1, 1, 'Y', ?, ?, 1, CURRENT_TIMESTAMP)", ID, ID, ID);
            // The one configuration of the workstation, with two copies, which the first test
            // expects back.
            TestServer.update(con, "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, NUMBEROFCOPIES) "
                    + "values (?, ?, 1, 2)", ID, ID);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Print customer', 1, ?)", ID, ID, ID);
            // The note with number 88401 that getPdfUrlForNoteNr finds.
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE) "
                    + "values (?, ?, ?, 1, 1, CURRENT_DATE)", ID, ID, ID);
        }
        // the report server clusters are read once per server, as the web-service requests read them: again with this one;
        // a fixed report server host that a server-side report run (SendReportsFromServer) left on the engine is cleared
        PrintingEngineManager.getInstance().setAllReportServerClusters(AppServer.getInstance().buildListOfReportServers());
        PrintingEngineManager.getInstance().setReportServerName(null);
        // The REST session is opened on a thread of its own; only its UUID is kept.
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginTransparentUser("mobprint", "secret", "MOB-PRT1", "127.0.0.1", false)
                .getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        serviceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void printServerReceivesTheFormsOfItsWorkstationsWithItsPlant() throws Throwable {
        // The plant string is cut at the first " | " and only the part before it is compared.
        DTOListFormPrintConfiguration list = (DTOListFormPrintConfiguration) call("getListFormPrintConfiguration", "MOBLPS1");
        assertEquals(1, list.getFormPrintConfigurations().size());
        assertEquals(ID, list.getFormPrintConfigurations().get(0).getID());
        assertEquals(2, list.getFormPrintConfigurations().get(0).getNumberOfCopies());
        assertEquals("P1", list.getPlant().substring(0, list.getPlant().indexOf(" | ")));
    }

    @Test
    public void unknownOrUnusedPrintServersAreRefused() throws Throwable {
        // An empty or unknown print server code gives NOT_FOUND; MOBLPS2 exists but has no
        // workstation, so it gives NO_CONTENT.
        assertRefused(RestApiStatusCode.NOT_FOUND, "");
        assertRefused(RestApiStatusCode.NOT_FOUND, "MOBLPS9");
        assertRefused(RestApiStatusCode.NO_CONTENT, "MOBLPS2");
    }

    @Test
    public void pdfOfANoteNeedsAKnownBusinessUnitAndNote() throws Throwable {
        // An unknown unit code is refused first; note number 88410 (ID + 9) does not exist in a
        // known unit.
        assertEquals("INVALIDBUCODE", pdfError(ID, "MOBNOBU"));
        assertEquals("INVALIPNNR", pdfError(ID + 9, "BU1"));
    }

    @Test
    public void pdfOfADeliveryNoteIsRenderedWithItsReportParameters() throws Throwable {
        // The arguments are note number, unit code, user, workstation, null and three flags; flags
        // false, true, false are expected to give DeliveryNote.rpt with REPRINT true.
        String url = (String) call("getPdfUrlForNoteNr", ID, "BU1", "MOBPRINT", "MOB-PRT1", null, false, true, false);
        assertTrue(url, url.endsWith(".pdf"));
        // The returned address is a file URI, and the file's text is the report request that the
        // asserts search.
        String request = new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8);
        assertTrue(request, request.contains("report=DeliveryNote.rpt"));
        assertTrue(request, request.contains("reportServer=cluster " + ID));
        assertTrue(request, request.contains("{?REPRINT}=true"));
        // no customer language that translates: the plant's language, not filtered on the customer's
        assertTrue(request, request.contains("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}=false"));
        assertFalse(request, request.contains("{?PARAM_EXCLUDEBULKPUTUP}"));
        // the note with one copy, stored under the run id the report is given
        String runID = request.substring(request.indexOf("{?PARAM_REPORT_RUN_ID}=") + 23).split("\\R")[0];
        // Exactly one REPORTPARAM row is expected under the run id: the note 88401, copy 1 and "N"
        // as the first string value.
        try (Connection con = TestServer.connection();
                PreparedStatement stmt = con.prepareStatement("select NUMBER_VALUE, COPYNUMBER, STRING_VALUE1 from REPORTPARAM where REPORTPARAM_ID = ?")) {
            stmt.setLong(1, Long.parseLong(runID));
            try (ResultSet rs = stmt.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(ID, rs.getLong(1));
                assertEquals(1, rs.getInt(2));
                assertEquals("N", rs.getString(3));
                assertFalse(rs.next());
            }
        }

        // Flags true, false, true are expected to give ParkedNote.rpt with EXCLUDEBULKPUTUP true,
        // which the first request lacks.
        String parked = (String) call("getPdfUrlForNoteNr", ID, "BU1", "MOBPRINT", "MOB-PRT1", null, true, false, true);
        String parkedRequest = new String(Files.readAllBytes(Paths.get(new URI(parked))), StandardCharsets.UTF_8);
        assertTrue(parkedRequest, parkedRequest.contains("report=ParkedNote.rpt"));
        assertTrue(parkedRequest, parkedRequest.contains("{?PARAM_EXCLUDEBULKPUTUP}=true"));
    }

    /**
     * Returns the message of the refusal; if the call succeeds, fail throws an AssertionError,
     * which the catch does not take.
     */
    private static String pdfError(long noteNr, String buCode) throws Throwable {
        try {
            call("getPdfUrlForNoteNr", noteNr, buCode, "MOBPRINT", "MOB-PRT1", null, false, false, false);
            fail("note " + noteNr + " of " + buCode + " is refused");
            return null;
        } catch (ServerArchipelException e) {
            return e.getMessage();
        }
    }

    /**
     * Passes only when the call throws RestValidationException with the given status.
     */
    private static void assertRefused(RestApiStatusCode status, String printServerCode) throws Throwable {
        try {
            call("getListFormPrintConfiguration", printServerCode);
            fail(printServerCode + " is refused");
        } catch (RestValidationException e) {
            assertEquals(status, e.getStatusCode());
        }
    }

    /** A call of the printing API, sent over the server's remote bridge in the REST session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        return serviceMgr.invokeService(PrintingApiProcessing.class, methodName, args);
    }

    /** Runs the call on a thread of its own, as the host of the API opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // Waits for the task; a failure's cause is thrown as is, not wrapped in
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "rest-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
