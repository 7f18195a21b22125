/*
 * Runs four plant processes end to end against the test server and checks what they leave in the
 * database and in the folder. Each test registers a process number, a plant and the plant
 * settings, which point at a fresh temporary folder. It rebuilds the cached settings list, seeds
 * the rows the process looks up, writes input files or source rows, runs the process once, and
 * then checks the rows and whether each file went to the done or error subfolder. The settings
 * must be inserted before buildSystemSettingsList is called, or the process would not see the new
 * folder. Ids are derived from each test's plant id, which keeps the tests' rows apart in the
 * shared database.
 */
package obvatia.bl.billing;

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

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-44: the plant process that imports the payment conditions of Axapta
 * (AxaptaInterface.importPaymentConditionsFromFromAxapta) reads the CPC_*.xml files of IMPDIRPAYMENTAXAPTA: the
 * customer of ACCOUNTNR, when it is its own debtor, gets the payment terms of PAYMENTTERM and the bank account,
 * and payment type 6 for INCC (else DEFAULTPAYMENTTYPE); a customer billed through another debtor is refused.
 */
public class AxaptaInterfaceTest {

    /**
     * Plant id of the payment-condition test. The customer ids are PLANT + 1 and PLANT + 2, and
     * the payment term row also gets id PLANT, so the check on PAYMENTTERMS_ID compares against
     * PLANT itself.
     */
    private static final long PLANT = 5300700;

    @Test
    public void paymentConditionsOfOwnDebtorsAreImported() throws Exception {
        TestServer.start();
        // A new temporary folder per run means files from earlier runs are never imported again;
        // the done and error subfolders are expected to appear inside it.
        File folder = Files.createTempDirectory("p5c-axapta").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 44, "Import payment conditions from Axapta");
            plant(con, PLANT, "P5C9");
            setting(con, PLANT, "IMPDIRPAYMENTAXAPTA", folder.getPath(), "S");
            setting(con, PLANT, "DEFAULTPAYMENTTYPE", "1", "I");
            // Rebuilds the cached settings so that the two settings inserted just above are part
            // of the list the process reads.
            AppServer.getInstance().buildSystemSettingsList();
            // The term code P5CN14 is the value that every file written by write puts in
            // PAYMENTTERM; its 14 net days are not checked.
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS) values (?, 'P5CN14', 14)", PLANT);
            // Customer PLANT + 1 is its own debtor because its DEBTOR_ID equals its id. Customer
            // PLANT + 2 points at PLANT + 1 as debtor, which is the case that must be refused.
            customer(con, PLANT + 1, PLANT + 1);
            customer(con, PLANT + 2, PLANT + 1);
            // The INCC file is for the own-debtor customer, whose PAYMENTTYPE starts at 1 from the
            // customer helper and must become 6. The INVOICE file is for the customer billed
            // through another debtor.
            write(folder, "CPC_1.xml", PLANT + 1, "INCC", "NL01P5C");
            write(folder, "CPC_2.xml", PLANT + 2, "INVOICE", "NL02P5C");

            // Runs process 44 for the plant once; the assertions below rely on the run having
            // finished when runOnce returns.
            runOnce(con, 5300710, PLANT, 44);
            assertEquals(6, number(con, "select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", PLANT + 1));
            assertEquals(PLANT, number(con, "select PAYMENTTERMS_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and BANKACCOUNT = 'NL01P5C'", PLANT + 1));
            // billed through another debtor: not changed, the file goes to the error folder
            assertEquals(-1, number(con, "select PAYMENTTERMS_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and PAYMENTTERMS_ID is not null", PLANT + 2));
            // Files are moved into error or done subfolders of the import folder, named after the
            // original file.
            assertTrue(new File(folder, "error/CPC_2.xml").isFile());
            assertTrue(new File(folder, "done/CPC_1.xml").isFile());
        }
    }

    /**
     * D-45: the work-order import (AxaptaInterface.importWorkOrdersFromAxapta) reads the WO_(plant)_*.xml files of
     * IMPDIRWOAXAPTA: a work order of the plant found by BESTELNR gets the VKO number and the latest line dates, its
     * line of product, size and order type gets its dates; a file for an unknown work order goes to the error folder.
     */
    @Test
    public void workOrderDatesAreImported() throws Exception {
        TestServer.start();
        // This one id is reused as the business unit, product, size, reason code, work order and
        // line id, and as the work order number the file gives as BESTELNR.
        long plant = 5700000;
        File folder = Files.createTempDirectory("p6b-axapta-wo").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 45, "Import work orders from Axapta");
            plant(con, plant, "P6B");
            setting(con, plant, "IMPDIRWOAXAPTA", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6B', 'P6B unit', ?)", plant, plant);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'P6BSHIRT')", plant);
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'P6BL')", plant);
            update(con, "insert into REASONCODE (REASONCODE_ID, CODE) values (?, 'P6BNEW')", plant);
            // The insert-select takes the status id of work-order status code 10, so if that
            // status row is missing, no work order is inserted at all.
            update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, REASONCODE_ID) select ?, ?, STATUS_ID, ?, 1, ? "
                    + "from STATUS where STATUSTYPE = 'WO' and CODE = '10'", plant, plant, plant, plant);
            // The line points at the product, size and reason code created above, which match
            // ARTNR P6BSHIRT, MAAT P6BL and ORDERTYPE P6BNEW in the file.
            update(con, "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REASONCODE_ID, QUANTITYORDERED) "
                    + "values (?, ?, ?, ?, ?, 1)", plant, plant, plant, plant, plant);
            // Line template with the order number and SLADELDAY left open. CONFDELDAY is fixed at
            // 20-03-2031, the dd-MM-yyyy date the assertions expect as EXPECTEDCOMPLETEDATE and
            // EXPECTEDDATE.
            String line = "<BLCOrderLine BESTELNR=\"%d\" ARTNR=\"P6BSHIRT\" MAAT=\"P6BL\" LMAAT=\"\" SLADELDAY=\"%s\" CONFDELDAY=\"20-03-2031\"/>";
            // The first file refers to the work order inserted above and carries VKO6B as its
            // AXAPTAVKONR.
            Files.write(new File(folder, "WO_P6B_1.xml").toPath(), ("<?xml version=\"1.0\"?>\n<BLCOrders BEDRNR=\"P6B\">\n <BLCOrderHeader BESTELNR=\"" + plant
                    + "\" ORDERTYPE=\"P6BNEW\" AXAPTAVKONR=\"VKO6B\">\n  " + String.format(line, plant, "15-03-2031") + "\n </BLCOrderHeader>\n</BLCOrders>\n").getBytes(StandardCharsets.UTF_8));
            // The second file refers to order 5799999, for which no work order was inserted, so it
            // must end in the error folder. It also has no XML declaration.
            Files.write(new File(folder, "WO_P6B_2.xml").toPath(), ("<BLCOrders BEDRNR=\"P6B\"><BLCOrderHeader BESTELNR=\"5799999\" ORDERTYPE=\"P6BNEW\" AXAPTAVKONR=\"X\">"
                    + String.format(line, 5799999, "15-03-2031") + "</BLCOrderHeader></BLCOrders>").getBytes(StandardCharsets.UTF_8));

            runOnce(con, 5700010, plant, 45);
            // Worked case: SLADELDAY 15-03-2031 becomes 2031-03-15 and CONFDELDAY 20-03-2031
            // becomes 2031-03-20. With a single line, the latest line dates are these same dates
            // on the header.
            assertEquals(1, number(con, "select count(*) from WORKORDER where WORKORDER_ID = ? and AXAPTAVKONR = 'VKO6B' "
                    + "and SLADELIVERYDATE = DATE '2031-03-15' and EXPECTEDCOMPLETEDATE = DATE '2031-03-20'", plant));
            assertEquals(1, number(con, "select count(*) from WORKORDERLINE where WORKORDERLINE_ID = ? and SLADELIVERYDATE = DATE '2031-03-15' "
                    + "and EXPECTEDDATE = DATE '2031-03-20'", plant));
            assertTrue(new File(folder, "done/WO_P6B_1.xml").isFile());
            assertTrue(new File(folder, "error/WO_P6B_2.xml").isFile());
        }
    }

    /** Each order of a file gets the latest dates of its own lines, not those of an order before it. */
    @Test
    public void eachOrderGetsTheDatesOfItsOwnLines() throws Exception {
        TestServer.start();
        long plant = 5700700;
        File folder = Files.createTempDirectory("q7a-axapta-wo").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 45, "Import work orders from Axapta");
            plant(con, plant, "Q7A");
            setting(con, plant, "IMPDIRWOAXAPTA", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'Q7A', 'Q7A unit', ?)", plant, plant);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'Q7ASHIRT')", plant);
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'Q7AL')", plant);
            update(con, "insert into REASONCODE (REASONCODE_ID, CODE) values (?, 'Q7ANEW')", plant);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<BLCOrders BEDRNR=\"Q7A\">\n");
            // The first order gets the later date, 25-03, and the second the earlier date, 15-03.
            // If latest dates carried over from the order before, the second order would show
            // 25-03, which the last assertion rules out.
            String[] sla = {"25-03-2031", "15-03-2031"};
            for (int i = 1; i <= 2; i++) {
                // Work orders plant + 1 and plant + 2 both use the business unit, product, size
                // and reason code rows of id plant.
                long wo = plant + i;
                update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, REASONCODE_ID) select ?, ?, STATUS_ID, ?, 1, ? "
                        + "from STATUS where STATUSTYPE = 'WO' and CODE = '10'", wo, wo, plant, plant);
                update(con, "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REASONCODE_ID, QUANTITYORDERED) "
                        + "values (?, ?, ?, ?, ?, 1)", wo, wo, plant, plant, plant);
                // Each header encloses one line with the same BESTELNR, and that line's SLADELDAY
                // and CONFDELDAY are equal.
                xml.append(" <BLCOrderHeader BESTELNR=\"").append(wo).append("\" ORDERTYPE=\"Q7ANEW\" AXAPTAVKONR=\"VKO6W\">\n  <BLCOrderLine BESTELNR=\"").append(wo)
                        .append("\" ARTNR=\"Q7ASHIRT\" MAAT=\"Q7AL\" LMAAT=\"\" SLADELDAY=\"").append(sla[i - 1]).append("\" CONFDELDAY=\"").append(sla[i - 1])
                        .append("\"/>\n </BLCOrderHeader>\n");
            }
            // Both orders go into one file, so one run of the import handles them in sequence.
            Files.write(new File(folder, "WO_Q7A_1.xml").toPath(), xml.append("</BLCOrders>\n").toString().getBytes(StandardCharsets.UTF_8));

            runOnce(con, 5700710, plant, 45);
            assertEquals(1, number(con, "select count(*) from WORKORDER where WORKORDER_ID = ? and SLADELIVERYDATE = DATE '2031-03-25'", plant + 1));
            assertEquals(1, number(con, "select count(*) from WORKORDER where WORKORDER_ID = ? and SLADELIVERYDATE = DATE '2031-03-15' "
                    + "and EXPECTEDCOMPLETEDATE = DATE '2031-03-15'", plant + 2));
        }
    }

    /**
     * D-46: the invoice export (AxaptaInterface.exportInvoicesToAxapta) writes the debit transactions of the plant
     * to be exported (export status 1) up to today to an INV_(plant)_*.csv file of FINEXPORTDIRECTORY and marks them
     * exported (2); a transaction dated after today is neither written nor marked.
     */
    @Test
    public void invoicesAreExportedOnce() throws Exception {
        TestServer.start();
        long plant = 5700100;
        File folder = Files.createTempDirectory("p6b-axapta-inv").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 46, "Export invoices to Axapta");
            // Plant code 5761 must appear both in the file name prefix INV_5761_ and as the last
            // CSV field.
            plant(con, plant, "5761");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6BI', 'P6B unit', ?)", plant, plant);
            customer(con, plant + 1, plant + 1);
            // Both transactions are 12.5 debits with export status 1; they differ only in date, so
            // the date alone decides which one is exported.
            String ar = "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, AMOUNT, "
                    + "INVOICENUMBER, EXPORTSTATUS) values (?, ?, ?, ?, 'D', 12.5, ?, 1)";
            // Dated yesterday, so within the range up to today. The transaction id is plant + 1
            // (5700101) and the invoice number is 5700111.
            update(con, ar, plant + 1, plant, plant + 1, java.sql.Date.valueOf(java.time.LocalDate.now().minusDays(1)), 5700111);
            // Dated three days ahead, so it must be neither written nor marked.
            update(con, ar, plant + 2, plant, plant + 1, java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(3)), 5700112);

            runOnce(con, 5700110, plant, 46);
            // Only the prefix and extension of the file name are checked; the rest of the name is
            // left free.
            File[] files = folder.listFiles((d, n) -> n.startsWith("INV_5761_") && n.endsWith(".csv"));
            assertEquals(1, files.length);
            String day = new java.text.SimpleDateFormat("dd-MM-yyyy").format(java.sql.Date.valueOf(java.time.LocalDate.now().minusDays(1)));
            // Expected single line: 5700101 (both the customer and the transaction id here), the
            // invoice 5700111, 12,50 with a comma decimal and two decimals, yesterday as
            // dd-MM-yyyy, and the plant code.
            assertEquals(java.util.Arrays.asList("5700101;5700111;12,50;" + day + ";5761"), Files.readAllLines(files[0].toPath()));
            assertEquals(2, number(con, "select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID = ?", plant + 1));
            assertEquals(1, number(con, "select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID = ?", plant + 2));
        }
    }

    /**
     * D-49: the product import (AxaptaInterface.importProductsFromAxapta) reads the ART_*.xml files of IMPDIRARTIKEL:
     * a change (W) of a known product stores its weight and ABC code and gives it a replacement price of the cost
     * price; an unknown change type sends the file to the error folder.
     */
    @Test
    public void productChangesAreImported() throws Exception {
        TestServer.start();
        long plant = 5700300;
        File folder = Files.createTempDirectory("p6b-axapta-art").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 49, "Import products from Axapta");
            plant(con, plant, "P6BA");
            // A currency and a country that uses it as default give the plant a default currency,
            // set on the plant in the update that follows.
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) values (?, 'P6B', 2, 2)", plant);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (?, 'P6', ?)", plant, plant);
            update(con, "update PLANT set COUNTRY_ID = ? where PLANT_ID = ?", plant, plant);
            setting(con, plant, "IMPDIRARTIKEL", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            // These insert-if-missing statements through DUAL add the '-' washing process,
            // finishing method, supplier 114 and size '*' only when no such row exists yet, so
            // repeated runs do not add duplicates.
            update(con, "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) select ?, '-' from DUAL where not exists (select 1 from WASHINGPROCESS where CODE = '-')", plant);
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) select ?, '-' from DUAL where not exists (select 1 from FINISHINGMETHOD where CODE = '-')", plant);
            update(con, "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER) select ?, 114 from DUAL where not exists (select 1 from SUPPLIER where SUPPLIERNUMBER = 114)", plant);
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select ?, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')", plant);
            // Each lookup table gets code P6B with id plant, the code the article file gives for
            // group, fabric, unit, color, size type and residual value scheme.
            for (String table : new String[] {"PRODUCTGROUP", "FABRIC", "REGISTRATIONUNIT", "COLOR", "SIZETYPE", "RESIDUALVALUESCHEME"}) {
                update(con, "insert into " + table + " (" + table + "_ID, CODE) values (?, 'P6B')", plant);
            }
            // The product takes the lowest id among washing processes with code '-', since the
            // insert above may have been skipped in favour of an existing row.
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID, SIZETYPE_ID, COLOR_ID, FABRIC_ID, REGISTRATIONUNIT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, "
                    + "TIMESTAMP) select ?, 'P6BART', 'Y', ?, ?, ?, ?, ?, min(WASHINGPROCESS_ID), 1, CURRENT_TIMESTAMP from WASHINGPROCESS where CODE = '-'", plant, plant, plant, plant, plant, plant);
            // The two files differ only in the change type: W is expected to be applied, Q to be
            // refused.
            article(folder, "ART_P6B_20300101_101010.xml", "W");
            article(folder, "ART_P6B_20300101_111111.xml", "Q");

            runOnce(con, 5700310, plant, 49);
            // From the file: Gewicht 0.25 and Waarde ABC-code C are stored on the product.
            assertEquals(1, number(con, "select count(*) from PRODUCT where PRODUCT_ID = ? and ABCCODE = 'C' and THEORETICALWEIGHT = 0.25", plant));
            // Kostprijs 12 becomes the product's replacement price of 12.
            assertEquals(12, number(con, "select PRICE from GENERALREPLACEMENTPRICE where PRODUCT_ID = ?", plant));
            assertTrue(new File(folder, "done/ART_P6B_20300101_101010.xml").isFile());
            assertTrue(new File(folder, "error/ART_P6B_20300101_111111.xml").isFile());
        }
    }

    /**
     * Writes one Artikel element with a Veld per field; only the change type varies. All other
     * values are fixed and match the rows seeded in the product test.
     */
    private static void article(File folder, String name, String change) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Artikelen>\n <Artikel>\n");
        String[][] fields = {{"Soort mutatie", change}, {"Artikelnummer", "P6BART"}, {"Artikelnaam", "P6B shirt"}, {"Artikelgroep", "P6B"},
                {"Stofkwaliteit", "P6B"}, {"Kostprijs", "12"}, {"Eenheid", "P6B"}, {"Gewicht", "0.25"}, {"Kleur", "P6B"}, {"Maat@", "P6B"},
                {"Actief@", "0"}, {"Optima factor", "1"}, {"Waarde ABC-code", "C"}, {"Producttype", "1"}, {"Vermaking@", "0"},
                {"Teruglevermethode", "1"}, {"Restwaardeschema", "P6B"}};
        for (String[] field : fields) {
            xml.append("  <Veld name=\"").append(field[0]).append("\">").append(field[1]).append("</Veld>\n");
        }
        xml.append(" </Artikel>\n</Artikelen>\n");
        Files.write(new File(folder, name).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts an active customer whose customer number equals its id, with the given debtor and
     * PAYMENTTYPE 1, plus an empty billing-info row that the payment-condition import fills in.
     */
    private static void customer(Connection con, long id, long debtor) throws Exception {
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, PAYMENTTYPE) values (?, ?, 'P5C Axapta', 'Y', ?, 1, 1)", id, id, debtor);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", id);
    }

    /**
     * Writes a file with one RECORD for the given account, payment type and bank account, always
     * with payment term P5CN14.
     */
    private static void write(File folder, String name, long account, String paymentType, String bankAccount) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CUSTPAYMCOND>\n <RECORD ACCOUNTNR=\"" + account + "\"\n  PAYMENTTERM=\"P5CN14\"\n  PAYMENTTYPE=\""
                + paymentType + "\"\n  BANKACCOUNT=\"" + bankAccount + "\"/>\n</CUSTPAYMCOND>\n";
        Files.write(new File(folder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
