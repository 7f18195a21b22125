/*
 * Builds a customer, a product size with legacy code DM16LEG, a customer product line and a point
 * product line, plus an open and a processed variation of that article on one date. It then writes
 * a two-line order file into the import folder and runs plant process 66 once. The assertions read
 * back the variations: the open one takes the first line's quantity and loses its fixed amount,
 * the processed one is unchanged, and the second line's date gets its own open variation. Process,
 * plant and folder setting go through one connection, the remaining rows through
 * TestServer.update.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-66 TVNO order import of good lines: a line adds its quantity to the open variation of the
 * article (origin 6) at the point of the customer's product line on its date, which no longer
 * keeps a fixed amount; a processed one is left alone, and a date without one gets a new
 * variation. Plant 9660801; customer 9660801, product 9660802 (legacy code DM16LEG), size
 * 9660803, finishing method 9660804, point 9660805; open variation 9660811 (5) and processed
 * 9660812 (7) on 2026-06-10. Ids 9660800...9660899.
 */
public class ImportOrdersTVNOVariationsTest {

    private static final long PLANT = 9660801;

    @Test
    public void importedQuantityAddsToTheOpenVariationOfItsDate() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("dm16a-tvno").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 66, "Import TVNO orders");
            plant(con, PLANT, "DM16");
            setting(con, PLANT, "IMPDIRORDERS", folder.getPath(), "S");
        }
        // Rebuilt after the IMPDIRORDERS row is written, so the import reads the temporary folder
        // as its order directory.
        AppServer.getInstance().buildSystemSettingsList();
        // The customer number is the one line() writes into every order line; the active dates
        // span both order dates.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, "
                + "LANGUAGE_ID) values (9660801, 9660801, 'TVNO orders', 9660801, 'Y', DATE '2000-01-01', DATE '2999-12-31', 1)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9660801, 9660801, 1, 'Ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (9660805, 9660801, 1, 'Ward point', 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE) values (9660802, 'DM16P', 'TVNO towel', 'Y')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9660803, 'DM16S')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9660804, 'DM16F')");
        // The legacy code each file line carries; product 9660802 and size 9660803 are found
        // through this row.
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, LEGACYCODE) values (9660802, 9660803, 1, 'DM16LEG')");
        // Customer product line with finishing method 9660804, which the point product line below
        // ties to point 9660805.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (9660806, 9660801, 9660802, 9660803, 9660804, DATE '2000-01-01')");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9660807, 9660806, 9660805, 9660802, 9660803, 9660804)");
        // the open variation of the date (fixed amount) and a processed one of the same article and date
        for (Object[] v : new Object[][] { { 9660811, 5, "N" }, { 9660812, 7, "Y" } }) {
            // Placeholders are id, amount and processed flag; both rows start with FIXEDAMOUNT 1
            // and reference OLD.
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, FIXEDAMOUNT, REFERENCE, TIMESTAMP) values (?, 9660805, 9660802, 9660803, 9660804, "
                    + "DATE '2026-06-10', ?, 6, ?, 1, 'OLD', CURRENT_TIMESTAMP)", v[0], v[1], v[2]);
        }
        // One line for the date of both variations with quantity 4, one for the next day with
        // quantity 3.
        Files.write(new File(folder, "orders.txt").toPath(), Arrays.asList(line("20260610", 4), line("20260611", 3)), StandardCharsets.ISO_8859_1);
        try (Connection con = TestServer.connection()) {
            // Plant process 9660821 runs process 66 once for the plant; all checks below read its
            // effects.
            runOnce(con, 9660821, PLANT, 66);
        }

        // Open variation: 5 + 4 = 9.
        assertEquals(9, number("select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9660811"));
        // Adding a quantity clears the fixed amount.
        assertEquals(0, number("select FIXEDAMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9660811"));
        assertEquals(7, number("select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9660812"));
        assertEquals(1, number("select FIXEDAMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9660812"));
        // Still two rows on that date: the open variation was updated, no third one was inserted.
        assertEquals(2, number("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9660805 and DELIVERYDATE = DATE '2026-06-10'"));
        // The next day had no variation, so the open origin-6 rows there sum to the line's 3.
        assertEquals(3, number("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9660805 and DELIVERYDATE = DATE '2026-06-11' "
                + "and ORIGIN = 6 and PROCESSED = 'N'"));
    }

    /**
     * A null result, as from sum over no rows, becomes -1, so a missing row fails differently from
     * an amount of 0.
     */
    private static long number(String sql) throws Exception {
        Object value = TestServer.query(sql);
        return value == null ? -1 : ((Number) value).longValue();
    }

    /** Dispatch date (8), customer number (11), product legacy code (13), quantity (15), reference (15). */
    private static String line(String date, int quantity) {
        // Fixed widths add up to 62: for example line("20260610", 4) gives the 8-character date,
        // 9660801 padded to 11, DM16LEG padded to 13, 4 padded to 15 and DM16REF padded to 15.
        return String.format("%-8s%-11d%-13s%-15d%-15s", date, 9660801, "DM16LEG", quantity, "DM16REF");
    }
}
