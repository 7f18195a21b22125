/*
 * Inserts a customer and one locker row with status 1 over a plain JDBC connection, then calls
 * GarmentService.updateLockerStatus twice, each call in its own transaction. The first call passes
 * a Locker with the id, bank and number of the stored row; the second passes a new Locker of the
 * same bank with no id and no delivery point. The value helper reads both rows back and checks
 * that each has delivery point 9681 and status 2.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: locker updates through GarmentService in the server session (PDLocker); ids 968x.
 */
public class LockerTest {

    /**
     * Service bean used by the single test.
     */
    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
    }

    @Test
    public void lockerStatusUpdateTakesExistingLockerAndCreatesNewOneAtTheBanksDeliveryPoint() throws Exception {
        // Test rows go in over a connection of their own, which try-with-resources closes before
        // the service is called.
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9681, 9681, 'Locker test', 9681)");
            con.createStatement().executeUpdate("insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS)"
                    + " values (9681, 9681, 9681, 'B9681', '01', 1)");
        }
        // existing locker, same bank and number: marked in use
        Locker existing = new Locker(9681);
        // Bank and number match the inserted row with id 9681.
        existing.setBank("B9681");
        existing.setLocker("01");
        TestServer.inTransaction(() -> {
            // Same customer as the row; the last two arguments are passed as null.
            garmentService.updateLockerStatus(existing, new Customer(9681), null, null);
            return null;
        });
        // new locker of the same bank without a delivery point: takes the bank's delivery point
        Locker added = new Locker();
        added.setBank("B9681");
        added.setLocker("02");
        TestServer.inTransaction(() -> {
            garmentService.updateLockerStatus(added, new Customer(9681), null, null);
            return null;
        });
        // Each row becomes "locker:deliverypoint:status " with a trailing space, so the expected
        // string ends in a space; both lockers show delivery point 9681 and status 2.
        assertEquals("01:9681:2 02:9681:2 ", value("select LOCKER || ':' || DELIVERYPOINT_ID || ':' || LOCKERSTATUS || ' '"
                + " from LOCKER where CUSTOMER_ID = 9681 order by LOCKER"));
    }

    /**
     * Appends the first column of every row with no separator; a query with no rows gives an empty
     * string.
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
}
