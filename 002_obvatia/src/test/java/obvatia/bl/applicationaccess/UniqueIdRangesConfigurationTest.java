/*
 * Exercises the unique-ID configuration calls of the configuration manager as a client makes them.
 * One shared login seeds a user, two business units and a workstation over JDBC, logs in over the
 * remote bridge and keeps a proxy that carries the session UUID on each call. Tests write fixture
 * rows through TestServer connections, call the manager, and read the tables back with count() to
 * check what the server stored. config() builds a primary-ID range whose length comes from its
 * minimum code. ids() turns the results of an overlap check into a comma-separated ID string.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: unique-ID configurations (ranges of ID codes per business unit and package type) through the
 * configuration manager as a client reaches it (remote bridge, logged-in session): the overlap
 * checks the configuration screen makes before a save, the codes in use inside a range, and the
 * inscan batch numbers of a business unit.
 */
public class UniqueIdRangesConfigurationTest {

    /**
     * The user and the first business unit share one id value; they live in different tables, so
     * the two rows do not collide.
     */
    static final long USER = 8100001L;
    static final long BU = 8100001L;
    static final long BU2 = 8100002L;
    /**
     * Workstation of BU. The login names its code, and getNextBatchNrInscan later writes the last
     * batch number to this row.
     */
    static final long WS = 8100001L;

    /**
     * Null until login() succeeds. Once set, later calls return it rather than inserting the same
     * fixture rows and primary keys a second time.
     */
    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        login();
    }

    /** Logs a client in (once per JVM) on a workstation of business unit BU; its configuration manager. */
    static synchronized IConfigurationMgr login() throws Exception {
        // login() is static synchronized, so concurrent callers in one JVM share a single login
        // and a single set of fixture rows.
        if (mgr != null) {
            return mgr;
        }
        // The returned port is the one the client bridge connects to below.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // PASSWORD holds the SHA256 hash of the user id and the plain password, and
            // PASSWORDENCRYPTION names that scheme, so the login with 'pw-81' can match.
            update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, 'CFG81', 'CFG81', 'Configuration test', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", USER, ABSEncryptionSHA256.hash(USER, "pw-81"));
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CFG81A', 'Config unit A', 1)", BU);
            // BU2 has no workstation. It is the other unit in the overlap checks and the unit that
            // draws inscan batch numbers.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CFG81B', 'Config unit B', 1)", BU2);
            // Ties the workstation to BU; the session opened on it therefore belongs to this
            // station.
            update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'CFG81-WS', 'Config test station', ?, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS, BU);
        }
        // Connects to the test server just started on localhost, on its returned port.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The application-server manager is proxied without a session UUID because no session
        // exists before login. The UUID of the returned session then goes with every
        // configuration-manager call.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("CFG81", "pw-81", false, "CFG81-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IConfigurationMgr.class, session.getSessionUUID());
        return mgr;
    }

    @Test
    public void rangeIsStoredWithItsCodesInUseChangedAndRemoved() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Four codes under BU. 81000105 and 81000160 are eight characters long and inside the
            // range stored below. 8100017 has seven characters, and 81000250 lies past the
            // maximum.
            String[] codes = {"81000105", "81000160", "8100017", "81000250"};
            for (int i = 0; i < codes.length; i++) {
                // Item ids run 8100101 to 8100104, one per code.
                update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, CUSTOMEROWNED) values (?, ?, ?, 0, 0)",
                        8100101L + i, codes[i], BU);
            }
        }
        // config() takes length 8 from the minimum code. The call returns the id of the new
        // configuration.
        long id = mgr.addUniqueIdConfiguration(config(BU, 1, "81000100", "81000199"));
        assertEquals("stored for good", 1, count("select count(*) from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = " + id));
        UniqueIdConfiguration loaded = (UniqueIdConfiguration) mgr.getUniqueIdConfiguration(id);
        // Only 81000105 and 81000160 match the length and fall between 81000100 and 81000199. That
        // gives count 2, minimum 81000105 and maximum 81000160.
        assertEquals("codes of the range's length inside it", "2|81000105|81000160",
                loaded.getNrIDCodesInUse() + "|" + loaded.getMinIDCodesInUse() + "|" + loaded.getMaxIDCodesInUse());

        // Lowering the maximum to 81000120 leaves only 81000105 inside, so the reload must report
        // one code in use.
        loaded.setMaximumRange("81000120");
        mgr.updateUniqueIdConfiguration(loaded);
        loaded = (UniqueIdConfiguration) mgr.getUniqueIdConfiguration(id);
        assertEquals("81000120|1", loaded.getMaximumRange() + "|" + loaded.getNrIDCodesInUse());

        mgr.deleteUniqueIdConfiguration(id);
        assertEquals(0, count("select count(*) from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = " + id));
    }

    @Test
    public void overlappingRangesAreFoundPerBusinessUnitPackageTypeAndLength() throws Exception {
        long id = mgr.addUniqueIdConfiguration(config(BU, 4, "81100100", "81100199"));
        // A first argument of -1 names no configuration to skip. The range 81100150-81100300
        // shares 81100150-81100199 with the stored range.
        assertEquals(id + "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "81100150", "81100300", 4)));
        assertEquals("a range around it", id + "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "81100000", "81100999", 4)));
        // A single shared endpoint, 81100199, counts as overlap, so both bounds are inclusive.
        assertEquals("touching at the end", id + "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "81100199", "81100250", 4)));
        // Starts at 81100200, one past the stored maximum.
        assertEquals("after it", "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "81100200", "81100300", 4)));
        // Passing the stored id leaves that range out, as when an existing configuration is saved
        // again.
        assertEquals("its own range when it is saved again", "", ids(mgr.checkOverlapMinMaxRanges(id, BU, "81100100", "81100199", 4)));
        assertEquals("another business unit", "", ids(mgr.checkOverlapMinMaxRanges(-1, BU2, "81100150", "81100300", 4)));
        // Business unit 0 widens the check to every unit.
        assertEquals("every business unit", id + "", ids(mgr.checkOverlapMinMaxRanges(-1, 0, "81100150", "81100300", 4)));
        assertEquals("another package type", "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "81100150", "81100300", 5)));
        // Compared as text, 8110015 falls between 81100100 and 81100199. The empty result shows
        // that codes of another length are not compared at all.
        assertEquals("codes of another length", "", ids(mgr.checkOverlapMinMaxRanges(-1, BU, "8110015", "8110030", 4)));
    }

    @Test
    public void generatedRangesOfAPackageTypeMustNotOverlapInAnyBusinessUnit() throws Exception {
        // a range whose codes the server generates (its sequence is created by a database procedure, so the row is written here)
        try (Connection con = TestServer.connection()) {
            update(con, "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE,"
                    + " PRIMARYID, GENERATEIDCODES, SYSTEMUSER_ID, TIMESTAMP) values (8100030, ?, 5, 1, 8, '81200100', '81200199', 'Y', 'Y', 1, CURRENT_TIMESTAMP)", BU2);
        }
        mgr.addUniqueIdConfiguration(config(BU, 5, "81200300", "81200399"));  // not generated: not checked
        // No business unit is passed, so BU2's generated range is found here. 81200150-81200250
        // starts inside 81200100-81200199.
        assertTrue("its minimum inside", mgr.existsRangesOverlapForType(-1, "81200150", "81200250", 5));
        // The query range ends exactly on the stored minimum 81200100, which again counts as
        // overlap.
        assertTrue("its maximum inside", mgr.existsRangesOverlapForType(-1, "81200050", "81200100", 5));
        // 81200120-81200130 lies wholly within the stored range.
        assertTrue("it contains the range", mgr.existsRangesOverlapForType(-1, "81200120", "81200130", 5));
        assertFalse("after it", mgr.existsRangesOverlapForType(-1, "81200200", "81200299", 5));
        // 81200310-81200320 lies only in BU's range added above. config() never enables code
        // generation for it, so it is not considered.
        assertFalse("a range that does not generate codes", mgr.existsRangesOverlapForType(-1, "81200310", "81200320", 5));
        // The generated range's own id excludes it.
        assertFalse("itself", mgr.existsRangesOverlapForType(8100030, "81200100", "81200199", 5));
        assertFalse("another package type", mgr.existsRangesOverlapForType(-1, "81200150", "81200250", 2));
    }

    @Test
    public void inscanBatchNumbersCountUpPerDayAndGoToTheWorkstation() throws Exception {
        // Expected numbers are this yyyyMMdd prefix followed by a four-digit counter.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        try (Connection con = TestServer.connection()) {
            // Gives BU2 a stored number whose date prefix is not today's, so the counter has to
            // restart.
            update(con, "update BUSINESSUNIT set CURRENTBATCHNO = 201901010042 where BUSINESSUNIT_ID = ?", BU2);
        }
        // With today's prefix written as P, the first call gives P0001 and the next gives P0002.
        assertEquals("a number of an earlier day starts the day again", today + "0001", mgr.getNextBatchNrInscan(BU2));
        assertEquals(today + "0002", mgr.getNextBatchNrInscan(BU2));
        // count() reads any single long value; here it is the batch number stored on the business
        // unit.
        assertEquals(Long.parseLong(today + "0002"), count("select CURRENTBATCHNO from BUSINESSUNIT where BUSINESSUNIT_ID = " + BU2));
        // The number drawn for BU2 is written to WS, the session's workstation, even though WS
        // belongs to BU.
        assertEquals("the session's workstation keeps the last number", Long.parseLong(today + "0002"),
                count("select CURRENTBATCHNO from WORKSTATION where WORKSTATION_ID = " + WS));
        // An id with no BUSINESSUNIT row yields an empty string rather than an exception.
        assertEquals("unknown business unit", "", mgr.getNextBatchNrInscan(8100099L));
    }

    /**
     * Builds a type-1 primary-ID range. The length is the character count of min, so callers pass
     * min and max of equal length.
     */
    static UniqueIdConfiguration config(long bu, int packageType, String min, String max) {
        UniqueIdConfiguration c = new UniqueIdConfiguration();
        c.setBusinessUnit(new BusinessUnit(bu));
        c.setPackageType(packageType);
        c.setType(1);
        c.setLength(min.length());
        c.setMinimumRange(min);
        c.setMaximumRange(max);
        c.setPrimaryID(true);
        return c;
    }

    /**
     * Expects UniqueIdConfiguration elements. An empty list gives "", which the tests read as no
     * overlap.
     */
    private static String ids(ArrayList<?> configs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : configs) {
            sb.append(sb.length() > 0 ? "," : "").append(((UniqueIdConfiguration) o).getID());
        }
        return sb.toString();
    }

    /**
     * The query must return at least one row. Only the first column of that row is read, as a
     * long.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Creates a JDK dynamic proxy for the interface. RemoteBridgeProxy forwards each call through
     * bridge::invoke together with the given session UUID.
     */
    static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

}
