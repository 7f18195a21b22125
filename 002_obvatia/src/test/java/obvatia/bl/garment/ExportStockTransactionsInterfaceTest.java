/*
 * Checks one run of plant process 47 from end to end. The test registers the process and a plant,
 * and points the plant's export folder and stock-correction counter account at a temporary folder
 * and 4400. It then inserts the chain a stock transaction needs to reach a ledger export code: a
 * business unit managing a stockroom, a product whose group names a loss turnover group with a
 * ledger account, the item and a grade reservation. runOnce runs the process, and the test then
 * checks its status, the one file and the file's three voucher lines.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-47: the plant process that exports the stock transactions of today, run by the scheduler, writes one
 * STOCKTRANS file per business unit managing a stockroom of the plant: a voucher per date and exported type
 * (header, one line per ledger export code of the product's loss turnover group, counter account of the type).
 */
public class ExportStockTransactionsInterfaceTest {

    @Test
    public void stockCorrectionsOfTodayGoToAVoucher() throws Exception {
        TestServer.start();
        long plant = 5800200;
        File folder = Files.createTempDirectory("p6c-stock").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 47, "Export stock transactions");
            plant(con, plant, "P6C2");
            // The folder is a string setting (S) and the counter account an integer one (I); the
            // process reads them from the settings list, so that list is rebuilt right after,
            // before the process runs.
            setting(con, plant, "EXPDIREXACT", folder.getPath(), "S");
            setting(con, plant, "EXPEXACTSTOCKCORRECTION", "4400", "I");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5800201, 'P6CBU3', 'P6C stock unit', ?)", plant);
            // The stockroom is managed by the new business unit, and that unit's code P6CBU3 is
            // what the file name carries.
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (5800202, 'P6CSR', 5800201)");
            update(con, "insert into LEDGERACCOUNTS (LEDGERACCOUNTS_ID, ACCOUNTNUMBER, EXPORTCODE) values (5800203, '5800203', 'P6CEXP')");
            // The ledger account reaches the product only through the turnover group: account
            // 5800203 is linked to group 5800204, which product group 5800205 names as its loss
            // turnover group; this gives the P6CEXP line.
            update(con, "insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCOUNTS_ID, TURNOVERGROUP_ID) values (5800203, 5800204)");
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, LOSSTURNOVERGROUP_ID) values (5800205, 'P6CPG', 5800204)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (5800206, 'P6CPR', 5800205)");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5800207, 'P6CSZ')");
            update(con, "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, CUSTOMEROWNED) "
                    + "values (5800208, 5800206, 5800207, 5800202, 'N')");
            update(con, "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID) values (5800209, 5800208)");
            // a stock correction (type 44) is exported, a type without counter account (99) is not
            update(con, "insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONTYPE_ID, TRANSACTIONDATE, QUANTITY) "
                    + "values (5800210, 5800209, 44, CURRENT_DATE, 3)");
            update(con, "insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONTYPE_ID, TRANSACTIONDATE, QUANTITY) "
                    + "values (5800211, 5800209, 99, CURRENT_DATE, 4)");
            // Runs process 47 once for the plant as plant process 5800220, whose STATUS is then
            // expected to be 2.
            runOnce(con, 5800220, plant, 47);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800220"));
            File[] files = folder.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().startsWith("STOCKTRANSP6CBU3_"));
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
            // Three lines: the header (0), the P6CEXP line (1) and the 4400 counter-account line
            // (2); the type 99 transaction adds no line.
            assertEquals(3, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("0;M;106;") && lines.get(0).endsWith(";9999;;099999;;0.00"));
            assertTrue(lines.get(1), lines.get(1).startsWith("1;M;106;") && lines.get(1).contains(";P6CEXP;;099999;;"));
            assertTrue(lines.get(2), lines.get(2).startsWith("2;M;106;") && lines.get(2).contains(";4400;;099999;;"));
        }
    }
}
