package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the activation of a stored licence on this application server is recorded as an event,
 * numbered per licence and server; the licence that is already the latest one of the server gets
 * no new event, a licence activated again after another one gets the next number. (The events are
 * a record: the licence checks that come before an activation are not passed here.)
 */
public class LicenseInfoEventTest {

    private static final long LICENCE_A = 4600601L;
    private static final long LICENCE_B = 4600602L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            for (long id : new long[] {LICENCE_A, LICENCE_B}) {
                try (PreparedStatement ps = con.prepareStatement("insert into LICENSEINFO (LICENSEINFO_ID, LICENSEFILENAME, CREATIONTIMESTAMP, SYSTEMUSER_ID,"
                        + " TIMESTAMP) values (?, ?, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)")) {
                    ps.setLong(1, id);
                    // The names differ in their last digit (0 for A, 1 for B).
                    ps.setString(2, "License_Test_A4_20261213000" + (id - LICENCE_A) + ".A4");
                    ps.executeUpdate();
                }
            }
        }
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void activationsAreRecordedOncePerChangeAndNumberedPerLicence() throws Exception {
        // The answer is 0 for a licence with no earlier event and 1 once it has one. It does not
        // show whether an event was written; sequences() checks that.
        assertEquals("first activation of A: nothing before it", 0, activate(LICENCE_A));
        // A is already the latest, so no event is written: A ends with only two events after three
        // activations.
        assertEquals("A is already the latest licence of the server", 1, activate(LICENCE_A));
        assertEquals(0, activate(LICENCE_B));
        // Keeps the time of B's activation apart from A's second one.
        Thread.sleep(5);
        assertEquals("A again after B", 1, activate(LICENCE_A));
        // A's events are its first activation and its activation again after B, numbered 1 and 2;
        // B has a single event.
        assertEquals("1,2", sequences(LICENCE_A));
        assertEquals("1", sequences(LICENCE_B));
    }

    private static long activate(long licenceID) throws Exception {
        return ViewProcessLogTest.inTransaction().run(() -> {
            LicenseInfo licence = new LicenseInfo(licenceID);
            licence.setLicenseFilename("A4 licence " + licenceID);
            return service.storeLicenseInfoEventIfNeeded(licence);
        });
    }

    private static String sequences(long licenceID) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select SEQUENCENUMBER from LICENSEINFOEVENT where LICENSEINFO_ID = ? order by SEQUENCENUMBER")) {
            ps.setLong(1, licenceID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    sb.append(sb.length() > 0 ? "," : "").append(rs.getLong(1));
                }
            }
        }
        return sb.toString();
    }
}
