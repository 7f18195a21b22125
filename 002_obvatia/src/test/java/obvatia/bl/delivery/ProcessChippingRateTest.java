package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-141/142: the chipping rate plant processes (standard and deviating formula) run by the
 * scheduler: per business unit of the plant and product the pieces delivered on the packing notes
 * of the last week, the pieces scanned out on them and the rate (scanned / delivered, at most 100
 * percent), once a week. The standard formula counts the lines with a chipped finishing method,
 * the deviating one the lines whose customer product list uses the chipping rate.
 */
public class ProcessChippingRateTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 87100;
    private static final long BU = 87100;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Merge by key, so the process rows can exist already without the insert failing.
            for (int process = 141; process <= 142; process++) {
                TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                        + "values (?, 'Chipping rate', 'ChippingRate', 'Y', 1, CURRENT_TIMESTAMP)", process);
            }
            // The new plant copies the language of plant 1, so plant 1 must exist.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'DL2', 'DL2 chip plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'DL2BU', 'DL2 chip unit', ?)", BU, PLANT);
            // One chipped and one not chipped finishing method; the standard formula counts only
            // lines with the chipped one.
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, CHIPPED) values (87101, 'DL2C', 'Y')");
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, CHIPPED) values (87102, 'DL2N', 'N')");
            // This product list uses the chipping rate; the deviating formula selects lines
            // through it.
            TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, USECHIPPINGRATEDEE) values (87102, 1)");
            for (long product = 87101; product <= 87103; product++) {
                TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", product, "DL2P" + product);
                // Link id equals product id, because the scans refer to the product through
                // PRODUCT_LINK_ID.
                TestServer.update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (?, ?, ?)", product, product, "DL2P" + product);
            }
            // delivered yesterday: 10 chipped pieces of which 4 scanned, 2 chipped of which 3 scanned,
            // 5 pieces of a product list using the rate of which 1 scanned
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE) values (87101, ?, CURRENT_DATE - 1)", BU);
            // 4 of 10 scanned gives 40 percent.
            line(con, 87101, 87101, 87101, null, 10, 4);
            // Finishing method not chipped, so only the deviating formula rates it: 1 of 5 gives
            // 20 percent.
            line(con, 87102, 87102, 87102, 87102L, 5, 1);
            // 3 scans for 2 pieces gives 150 percent, capped at 100.
            line(con, 87103, 87103, 87101, null, 2, 3);
            // delivered eight days ago: outside the week
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE) values (87102, ?, CURRENT_DATE - 8)", BU);
            // No scans and outside the week. If it were counted, product 87101 would show 60
            // delivered and not 10.
            TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) values (87104, 87102, 87101, 87101, 50)");
        }
    }

    @Test
    public void standardFormulaRatesTheChippedProductsOfTheWeekOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 87141, 141);
            assertEquals("87101|10|4|40;87103|2|3|100", rates(con));

            // a second run in the same week adds nothing
            runOnce(con, 87141, 141);
            assertEquals("87101|10|4|40;87103|2|3|100", rates(con));
        }
    }

    @Test
    public void deviatingFormulaRatesTheProductListsUsingTheRate() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 87142, 142);
            assertEquals("20", text(con, "select cast(CHIPPINGRATE as int) from CHIPPINGRATE where BUSINESSUNIT_ID = ? and PRODUCT_ID = 87102", BU));
        }
    }

    /** Two lines of a chipped product on one note (one per size): the 4 scans of the note count once. */
    @Test
    public void scansOfANoteCountOnceForItsLinesOfAProduct() throws Exception {
        try (Connection con = TestServer.connection()) {
            // A separate plant and unit, so the notes of the other tests do not enter this rate.
            TestServer.plant(con, 87110, "DL2S");
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (87110, 'DL2SB', 'DL2 size unit', 87110)");
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE) values (87110, 87110, CURRENT_DATE - 1)");
            for (int i = 1; i <= 2; i++) {
                // Two lines of the same chipped product with 2 and 3 pieces, so 5 are delivered.
                TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
                        + "values (?, 87110, 87101, 87101, ?)", 87110 + i, i + 1);
            }
            for (int i = 0; i < 4; i++) {
                // Scans refer to the note and the product, not to a line. Counting them per line
                // would give 8 scanned instead of 4, hence 4 of 5 = 80.
                TestServer.update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, PRODUCT_LINK_ID, BUSINESSUNIT_ID) values (?, 87110, 87101, 87110)", 871100 + i);
            }
            TestServer.runOnce(con, 87151, 87110, 141);
            assertEquals("5|4|80", text(con, "select TOTALDELIVERED || '|' || TOTALSCANNED || '|' || cast(CHIPPINGRATE as int) from CHIPPINGRATE where BUSINESSUNIT_ID = 87110"));
        }
    }

    // ------------------------------------------------------------ helpers

    private static String rates(Connection con) throws Exception {
        // Ordered by product, so the expected string is stable. Product 87102 is left out because
        // only the deviating formula rates it.
        return text(con, "select listagg(PRODUCT_ID || '|' || TOTALDELIVERED || '|' || TOTALSCANNED || '|' || cast(CHIPPINGRATE as int), ';') "
                + "within group (order by PRODUCT_ID) from CHIPPINGRATE where BUSINESSUNIT_ID = ? and PRODUCT_ID <> 87102", BU);
    }

    /** A line of packing note 87101 with its delivered pieces and delivery scans. */
    private static void line(Connection con, long id, long product, long finishingMethod, Long productList, int delivered, int scanned) throws Exception {
        TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVEREDAMOUNT) "
                + "values (?, 87101, ?, ?, ?, ?)", id, product, finishingMethod, productList, delivered);
        for (int i = 0; i < scanned; i++) {
            TestServer.update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, PRODUCT_LINK_ID, BUSINESSUNIT_ID) values (?, 87101, ?, ?)", id * 10 + i, product, BU);
        }
    }

    /** Stores the plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, int process) throws Exception {
        TestServer.runOnce(con, id, PLANT, process);
    }

    private static String text(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static long number(Connection con, String sql, Object... values) throws Exception {
        String s = text(con, sql, values);
        return s == null ? -1 : Long.parseLong(s);
    }
}
