/*
 * Runs the anniversary price update once for two customers whose contracts differ only in the
 * price adjustment: 2 for 5100021 and 3 for 5100022. Setup inserts a currency, product, size and
 * finishing method shared by both. Then, per customer, it inserts a contract due today with a 10
 * percent wash raise, a product list line and a 2.00 wash price. runOnce upserts process 15 and a
 * plant process of plant 1 bound to this server, finds it among the server's processes and runs
 * its task directly. The test then reads prices and dates back.
 */
package obvatia.dal.customer;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-15: the price update on the anniversary date (PricesPDHelper.priceUpdateAtAnniversaryDate
 * through the scheduler) gives a customer whose contract is due (price adjustment 2) a new wash
 * price raised by the contract's fixed percentage from today and moves its next anniversary a
 * year on; a customer that is only signalled (adjustment 3) keeps its prices. Ids 51000(2x).
 */
public class PriceUpdateAtAnniversaryDateTest {

    /**
     * Id of the APPLICATIONSERVER row on the port the test server started on; runOnce binds the
     * plant process to it.
     */
    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (5100021, 'P5A', 2)");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (5100021, 'P5A-TOWEL', 'Y')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5100021, 'P5AL')");
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (5100021, 'P5AF')");
            // Each customer id is reused as the id of its contract, product list line and wash
            // price, so 5100021 addresses every row of the first customer.
            for (long c = 5100021; c <= 5100022; c++) {
                TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, GARMENTRENTSPECIFICATION) "
                        + "values (?, ?, 'Anniversary customer', 'Y', 5100021, 1, 0)", c, c);
                // NEXTANNIVERSARYDATE is CURRENT_DATE so both contracts are due on the run day;
                // FIXEDWASHPERC is 10 and every other fixed percentage 0, so only wash prices may
                // change.
                TestServer.update(con, "insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE, ANNIVERSARYPRICEADJ, "
                        + "NEXTANNIVERSARYDATE, SIGNALINGWEEKS, CPIBASED, FIXEDRENTPERC, FIXEDWASHPERC, FIXEDWEIGHTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, "
                        + "FIXEDIMAGECAREPERC, CONTINUESERVICE) values (?, ?, 'P5A', DATE '2020-01-01', DATE '2099-12-31', ?, CURRENT_DATE, 2, 'N', 0, 10, 0, 0, 0, 0, 'N')",
                        c, c, c == 5100021 ? 2 : 3);
                TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                        + "DATEACTIVE, DATEINACTIVE) values (?, ?, 5100021, 5100021, 5100021, DATE '2020-01-01', DATE '2099-12-31')", c, c);
                // The starting wash price is 2.00 from 2020-01-01, the base that the raise in the
                // test is computed from.
                TestServer.update(con, "insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, PRICETYPE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (?, ?, 2.00, 0, DATE '2020-01-01', 1, CURRENT_TIMESTAMP)", c, c);
            }
        }
    }

    @Test
    public void dueContractGetsRaisedPricesAndTheNextAnniversary() throws Exception {
        try (Connection con = TestServer.connection()) {
            assertEquals(2, runOnce(con, 5100021));
            // 2.00 raised by 10 percent gives 2.20; times 100 and rounded gives 220, an integer
            // the number helper can compare.
            assertEquals(220, number(con, "select round(PRICE * 100) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = 5100021 and STARTDATE = CURRENT_DATE"));
            // The due contract's next anniversary must be today plus twelve months, compared as
            // the millisecond values of java.sql.Date.
            assertEquals(Date.valueOf(LocalDate.now().plusMonths(12)).getTime(), date(con, 5100021).getTime());
            // signalled only: no new price, anniversary unchanged
            assertEquals(1, number(con, "select count(*) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = 5100022"));
            assertEquals(Date.valueOf(LocalDate.now()).getTime(), date(con, 5100022).getTime());
        }
    }

    /**
     * Reads the next anniversary date of the contract with the given id; the row is expected to
     * exist.
     */
    private static Date date(Connection con, long contract) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement("select NEXTANNIVERSARYDATE from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?")) {
            stmt.setLong(1, contract);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getDate(1);
            }
        }
    }

    /** Stores the plant process of plant 1 for process 15 and runs its scheduler task once; answers the status it left. */
    private static long runOnce(Connection con, long id) throws Exception {
        // A merge keyed on PROCESS_ID, so calling runOnce again replaces the process row instead
        // of failing on a duplicate.
        TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (15, 'Price update on anniversary date', 'Process15', 'Y', 1, CURRENT_TIMESTAMP)");
        // Start and scheduled times are set a day ahead; the run below is started directly rather
        // than waited for.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, 1, 15, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        // Finds the stored plant process by id in the server's list; if several match the last one
        // wins, and if none match plantProcess stays null.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // Calling run directly executes the task on the current thread, so the test goes on
            // only after the process has returned.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // Deactivated in finally, so the row is left inactive whether or not the run throws.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
        // The status the run left; the test expects 2.
        return number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id);
    }

}
