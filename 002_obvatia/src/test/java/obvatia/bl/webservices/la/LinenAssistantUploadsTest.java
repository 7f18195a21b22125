/*
 * Starts the test server and seeds a customer with two departments, each holding one distribution
 * point, plus six product list lines and a web-mobile user with its workstation. It then logs that
 * user in and builds a proxy of the mobile service manager bound to the new session. Each test
 * calls one Linen Assistant service method by name through the proxy, then checks the response's
 * error code and the rows or DTOs that result. The two download tests first insert their own
 * schedule or packing note rows for the seeded customer.
 */
package obvatia.bl.webservices.la;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.Version;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.la.LAOccupancyLevelsTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F2: the Linen Assistant app's uploads (occupation levels of departments, new count sequences of
 * the products of a consumption point) and its downloads of the replenishment schedules and of the
 * last deliveries, through a web-mobile session. Ids 8300101..
 */
public class LinenAssistantUploadsTest {

    /**
     * One base id keys every seeded row; the customer, the first department and its point all
     * share it because the department loop gives each point its department's id.
     */
    private static final long ID = 8300101L;
    private static final long CUSTOMER = ID;
    private static final long DEPARTMENT = ID;
    private static final long POINT = ID;
    /**
     * The point of the second department, since the loop gives department ID + 1 the point ID + 1.
     */
    private static final long OTHER_POINT = ID + 1;

    /**
     * Set once in setup and shared by all tests; each call goes over the remote bridge in the
     * session of the logged-in user.
     */
    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Upload customer', 1)", CUSTOMER, CUSTOMER);
            // Two departments, ID and ID + 1, numbered 1 and 2, both starting at occupancy 0 so
            // the upload test can see its values replace that.
            for (long d = DEPARTMENT; d < DEPARTMENT + 2; d++) {
                TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (?, ?, ?, 'Ward', 0)", d, CUSTOMER,
                        d - DEPARTMENT + 1);
                TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COUNTED) "
                        + "values (?, ?, 1, 'Linen room', 'Y', 'Y')", d, d);
            }
            // four lines on the point (sequences 1..4) and two on another point
            for (int i = 0; i < 6; i++) {
                // Line ids ID..ID + 5: i = 0..3 go to POINT with sequences 1..4, and i = 4 and 5
                // go to OTHER_POINT with sequences 1 and 2.
                TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) values (?, ?, 1, ?)",
                        ID + i, i < 4 ? POINT : OTHER_POINT, i < 4 ? i + 1 : i - 3);
            }
            // The stored password is the SHA-256 helper's hash of the user id and "secret", the
            // password the login below sends.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'LA83', 'LA83', 'Linen Assistant uploads', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            // Its code LA-WS83 is the workstation the login names.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'LA-WS83', 'Linen Assistant uploads', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        }
        // A version is filled in only when none is set, so a value given from outside is kept; the
        // server version is then taken from whichever value stands.
        if (Version.getInstance().getVersionManualArgument() == null) {
            Version.getInstance().setVersionManualArgument("5.3.7");
        }
        AppServer.getInstance().setServerVersion(Version.getInstance().getVersionManualArgument());
        // The login runs on a fresh thread inside a nested session opened from the server session,
        // and the finally block ends that nested session even when the login throws.
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("la83", "secret", "LA-WS83").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        // Calls reach the server through its remote bridge on the started port, and the proxy
        // attaches the session UUID from the login to each one.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void occupationLevelsAreStoredOnTheirDepartments() throws Throwable {
        LAOccupancyLevelsTransactionDTO first = new LAOccupancyLevelsTransactionDTO();
        first.setDepartmentID(DEPARTMENT);
        first.setOccupationLevel(85);
        LAOccupancyLevelsTransactionDTO second = new LAOccupancyLevelsTransactionDTO();
        second.setDepartmentID(DEPARTMENT + 1);
        second.setOccupationLevel(40);
        // One upload carries both transactions, 85 for department ID and 40 for ID + 1, so the
        // listagg ordered by department id should read 85,40.
        LAResponseDTO response = (LAResponseDTO) call("processOccupationLevelsTransactions", device(), new ArrayList<>(Arrays.asList(first, second)));
        assertEquals("OK", response.getErrorCode());
        assertEquals("85,40", query("select listagg(OCCUPANCY, ',') within group (order by DEPARTMENT_ID) from DEPARTMENT where CUSTOMER_ID = ?", CUSTOMER));
    }

    /**
     * Line ID + 3 (sequence 4) is sent to 1 and ID + 2 (sequence 3) to 2; the others keep their
     * order behind them, ID at 3 and ID + 1 at 4, so read by line id the sequences become 3,4,2,1.
     */
    @Test
    public void reorderedProductsComeFirstAndTheOthersFollowInTheirOrder() throws Throwable {
        // the app puts the fourth and the third line on top of the point's count list
        LAResponseDTO response = (LAResponseDTO) call("processProductSeqChangeTransactions", device(),
                new ArrayList<>(Arrays.asList(change(ID + 3, 1), change(ID + 2, 2))));
        assertEquals("OK", response.getErrorCode());
        assertEquals("the first two lines follow the two moved up", "3,4,2,1", sequences(POINT));
        // The changes name only POINT, so the lines of OTHER_POINT must keep 1,2.
        assertEquals("the other point keeps its order", "1,2", sequences(OTHER_POINT));
    }

    @Test
    public void replenishmentScheduleGivesNextCountDayWithItsDeliveryDayAndItsPoints() throws Throwable {
        Date today = ABSUtil.getTruncSysdate();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, 'RS83', 'Counted today')", ID, CUSTOMER);
            // The count day is today's weekday and the delivery day the weekday two days on, so
            // the next count date is expected to be today and the requested delivery date today
            // plus two days.
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (?, ?, ?, ?)", ID, ID,
                    ABSUtil.getABSDayOfWeek(today), ABSUtil.getABSDayOfWeek(ABSUtil.getDatePlusDays(today, 2)));
            // The schedule covers only POINT, so exactly one department and point pair, department
            // ID with POINT, is expected back.
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)", ID, ID, POINT);
        }
        LAResponseDTO response = (LAResponseDTO) call("downloadReplSchedDataLA", CUSTOMER, 0L);
        assertEquals("OK", response.getErrorCode());
        assertEquals(1, response.getReplenishmentSchedules().size());
        LAReplenishmentScheduleDTO schedule = response.getReplenishmentSchedules().get(0);
        assertEquals("RS83", schedule.getCode());
        assertEquals(today.getTime(), schedule.getNextCountDate());
        assertEquals(ABSUtil.getDatePlusDays(today, 2).getTime(), schedule.getRequestedDelDate());
        assertEquals(1, response.getReplenishmentScheduleDepartments().size());
        assertEquals(DEPARTMENT, response.getReplenishmentScheduleDepartments().get(0).getDepartmentID());
        assertEquals(POINT, response.getReplenishmentScheduleDepartments().get(0).getConsumptionPointID());
    }

    @Test
    public void deliveryDownloadGivesTheNotesOfTheLastDeliveryDate() throws Throwable {
        try (Connection con = TestServer.connection()) {
            // Note ID is dated seven days back, and ID + 1 and ID + 2 one day back; only the two
            // notes on the latest date are expected.
            for (int i = 0; i < 3; i++) {
                TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE) "
                        + "values (?, ?, ?, 1, 1, ?)", ID + i, ID + i, CUSTOMER, new java.sql.Date(ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), i == 0 ? -7 : -1).getTime()));
            }
        }
        LAResponseDTO response = (LAResponseDTO) call("downloadDeliveryDataLA", CUSTOMER);
        assertEquals("OK", response.getErrorCode());
        assertEquals(2, response.getPackingNoteHeaders().size());
    }

    /**
     * A change that moves one line of POINT to the given count sequence.
     */
    private static LAProductSeqChangesTransactionDTO change(long plpdID, int sequence) {
        LAProductSeqChangesTransactionDTO change = new LAProductSeqChangesTransactionDTO();
        change.setConsumptionPointID(POINT);
        change.setProductListPerDistributionPointID(plpdID);
        change.setSequenceNumber(sequence);
        return change;
    }

    /**
     * Fixed device details sent with each upload.
     */
    private static DTOMobileDeviceInfo device() {
        DTOMobileDeviceInfo info = new DTOMobileDeviceInfo();
        info.setUuid("LA83-DEVICE");
        info.setAppCode("LA");
        info.setAppVersion("5.3.2");
        info.setOsVersion("Android 14");
        return info;
    }

    /** The point's lines, ordered by id, as their count sequences. */
    private static String sequences(long pointID) throws Exception {
        return query("select listagg(COUNTSEQUENCE, ',') within group (order by PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT "
                + "where DISTRIBUTIONPOINT_ID = ?", pointID);
    }

    /** A call of the app's service, sent over the server's remote bridge in the app's session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        // The service class and method name select the call, and the arguments travel as an array.
        return mobileServiceMgr.invokeService(LinenAssistantMobileWS.class, methodName, args);
    }

    /**
     * Runs the call on a new thread named mobile-endpoint and blocks until it ends; the cause is
     * unwrapped from the ExecutionException so setup fails with the call's own exception.
     */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * Binds the one id to the first parameter and returns the first column of the first row as a
     * string, or null when no row comes back; the listagg queries thus return their joined values.
     */
    private static String query(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
