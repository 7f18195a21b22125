/*
 * Two GarmentService scenarios run in a nested server session against rows inserted over a raw
 * TestServer connection. One deletes an employment with deleteWearerEmployment; the other loads a
 * wearer with its employments, sets it inactive and saves it with updateWearer. The helpers value
 * and employments turn query results into strings, so each check is a single string comparison.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDWearerEmployment;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: wearer employment updates through GarmentService in the server session (PDWearerEmployment);
 * ids 966x.
 */
public class WearerEmploymentTest {

    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
    }

    @Test
    public void deletingAnEmploymentRenumbersTheOthersOfTheWearer() throws Exception {
        // The connection is closed before the service runs, so the service reads the rows through
        // its own transaction.
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9661, 9661, 'Employment test')");
            con.createStatement().executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (9661, 9661, 1)");
            con.createStatement().executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values"
                    + " (9661, 9661, 1), (9662, 9661, 2), (9663, 9661, 3)");
        }
        TestServer.inTransaction(() -> {
            // Only the employment id is passed; 9661 is the first of the three employments of
            // wearer 9661.
            garmentService.deleteWearerEmployment(9661);
            return null;
        });
        // 9661 is gone, and 9662 and 9663 are renumbered from 2 and 3 to 1 and 2. The trailing
        // space comes from the employments helper.
        assertEquals("9662:1 9663:2 ", employments(9661));
    }

    @Test
    public void quittingWearerWritesADispenserTransactionForItsDispenserEmploymentOnly() throws Exception {
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9671, 9671, 'Dispenser test')");
            con.createStatement().executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME) values (9671, 9671, 1, 'Dispenser wearer', 'DISPENSER WEARER')");
            con.createStatement().executeUpdate("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, CODE) values (9671, 9671, 'D9671')");
            con.createStatement().executeUpdate("insert into COSTCENTER (COSTCENTER_ID) values (9671)");
            con.createStatement().executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, COSTCENTER_ID) values (9671, 9671)");
            con.createStatement().executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9671, 9671)");
            // employment 9671 at dispenser 9671, employment 9672 without one
            con.createStatement().executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID)"
                    + " values (9671, 9671, 1, 9671, 9671), (9672, 9671, 2, null, null)");
        }
        Wearer wearer = TestServer.inTransaction(() -> Main.getBean(IPDWearerEmployment.class).loadWearerAndEmployments(9671));
        // Both employments are loaded, the one at the dispenser and the one without.
        assertEquals(2, wearer.getWearerEmployments().size());
        wearer.setDateInactive(java.sql.Date.valueOf("2026-01-31"));
        // The same four flag values as in the dispenser export test: false, false, -1, false.
        TestServer.inTransaction(() -> {
            garmentService.updateWearer(wearer, false, false, -1, false);
            return null;
        });
        // a change-wearer transaction (11) of the employment at the dispenser
        assertEquals("9671:9671:11 ", value("select WEAREREMPLOYMENT_ID || ':' || GARMENTDISPENSER_ID || ':' || TRANSACTIONTYPE || ' '"
                + " from GDTRANSACTION where WEARER_ID = 9671"));
    }

    /**
     * Appends column 1 of every row with no separator and returns an empty string when there are
     * no rows; the SQL is run exactly as given.
     */
    private static String value(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                sb.append(rs.getString(1));
            }
        }
        return sb.toString();
    }

    /**
     * Builds "id:sequence " for each employment of the wearer, ordered by employment id. The id is
     * a long, so concatenating it into the SQL adds digits only.
     */
    private static String employments(long wearerId) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection();
             ResultSet rs = con.createStatement().executeQuery("select WEAREREMPLOYMENT_ID, SEQUENCENUMBER from WEAREREMPLOYMENT where WEARER_ID = "
                     + wearerId + " order by WEAREREMPLOYMENT_ID")) {
            while (rs.next()) {
                sb.append(rs.getLong(1)).append(':').append(rs.getInt(2)).append(' ');
            }
        }
        return sb.toString();
    }
}
