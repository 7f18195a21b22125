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
import java.util.List;
import java.util.stream.Collectors;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-58: the POS financial export of the customers (PosFinancialInterface.export(1)) writes each active customer
 * not yet exported (or changed in its billing since) to a posarbcus*.dat file of FINEXPORTDIRECTORY and marks it
 * exported; a customer whose mail address has no two-letter state is left out and stays to be exported.
 */
public class PosFinancialInterfaceTest {

    private static final long PLANT = 5300900;

    @Test
    public void customersWithAValidAddressAreExportedOnce() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("p5c-pos").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 58, "POS export customers");
            plant(con, PLANT, "P5CC");
            setting(con, PLANT, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            // Unit code '53' is written as 053, zero-padded to three digits.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '53', 'P5C POS unit', ?)", PLANT, PLANT);
            // The country id is the plant id, and its code P5 is written in the customer line.
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'P5')", PLANT);
            // "NY" is a two-letter state and is exported. "NEW YORK" is not, so that customer must
            // keep a null EXPORTDATEFIN.
            customer(con, PLANT + 1, "NY");
            customer(con, PLANT + 2, "NEW YORK");

            runOnce(con, 5300910, PLANT, 58);
            File[] files = folder.listFiles((d, n) -> n.startsWith("posarbcus"));
            assertEquals(1, files.length);
            // the export takes the customers of every plant: only this test's customers are looked at
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                    .filter(l -> l.contains(";530090")).collect(Collectors.toList());
            assertEquals(lines.toString(), 1, lines.size());
            // 5300901 is the customer number (PLANT + 1). The 7 is the DISTRICT set by customer(),
            // and "P5C POS 1" is the legal name ending in id - PLANT.
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;5300901;053;7;") && lines.get(0).contains(";P5C POS 1;POS street 1;;POS city;NY;5300;P5;"));
            assertEquals(1, number(con, "select count(*) from CUSTOMER where CUSTOMER_ID = ? and EXPORTDATEFIN is not null", PLANT + 1));
            assertEquals(1, number(con, "select count(*) from CUSTOMER where CUSTOMER_ID = ? and EXPORTDATEFIN is null", PLANT + 2));

        }
    }

    /**
     * D-59: the POS invoice export (export(2)) writes one line per line of each finalized invoice not yet exported
     * to a posarbinv*.dat file and marks the invoice exported; an invoice with a line of a non-numeric turnover group
     * is left out as a whole and stays to be exported.
     */
    @Test
    public void invoicesWithNumericTurnoverGroupsAreExported() throws Exception {
        TestServer.start();
        long plant = 5700200;
        File folder = Files.createTempDirectory("p6b-pos-inv").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 59, "POS export invoices");
            plant(con, plant, "P6BP");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '62', 'P6B POS unit', ?)", plant, plant);
            // '4711' is numeric and 'P6BX' is not; invoice plant + 2 carries the second group and
            // must stay EXPORTED = 'N'.
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (?, '4711')", plant);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (?, 'P6BX')", plant + 1);
            invoice(con, plant, plant + 1, plant);
            invoice(con, plant, plant + 2, plant + 1);

            runOnce(con, 5700210, plant, 59);
            File[] files = folder.listFiles((d, n) -> n.startsWith("posarbinv"));
            assertEquals(1, files.length);
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                    .filter(l -> l.contains(";INVOICE;062;")).collect(Collectors.toList());
            assertEquals(lines.toString(), 1, lines.size());
            // The unit becomes 062 and the group 4711 is zero-padded to six digits, 004711, in the
            // account string.
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;5700201;INVOICE;062;") && lines.get(0).contains(";01.062.004711.01.000.00000;"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXPORTED = 'Y'", plant + 1));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXPORTED = 'N'", plant + 2));
        }
    }

    /** The invoice export groups the thousands of a quantity from the right: 1234 is written as 1,234. */
    @Test
    public void invoiceQuantitiesAreGroupedInThousands() throws Exception {
        TestServer.start();
        long plant = 5700600;
        File folder = Files.createTempDirectory("pos-inv-qty").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 59, "POS export invoices");
            plant(con, plant, "P6GP");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '66', 'P6G POS unit', ?)", plant, plant);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (?, '4712')", plant);
            invoice(con, plant, plant + 1, plant);
            // The invoice line has the same id as its header (plant + 1), so this update reaches
            // the invoice made just above.
            update(con, "update INVOICELINE set BILLEDQTY = 1234 where INVOICELINE_ID = ?", plant + 1);

            runOnce(con, 5700610, plant, 59);
            File[] files = folder.listFiles((d, n) -> n.startsWith("posarbinv"));
            assertEquals(1, files.length);
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                    .filter(l -> l.contains(";INVOICE;066;")).collect(Collectors.toList());
            assertEquals(lines.toString(), 1, lines.size());
            assertTrue(lines.get(0), lines.get(0).contains(";1,234;"));
        }
    }

    /**
     * D-61: the POS receipts export (export(4)) writes each reception into a stock room managed by a unit of the
     * plant and not yet exported to a pospobrct*.dat file, with the purchase order, receipt number and the code of
     * the process unit; receptions of other plants' stock rooms are left out.
     */
    @Test
    public void receptionsOfThePlantAreExported() throws Exception {
        TestServer.start();
        long plant = 5700400;
        File folder = Files.createTempDirectory("p6b-pos-rct").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 61, "POS export receipts");
            plant(con, plant, "P6BR");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '64', 'P6B POS unit', ?)", plant, plant);
            // The first stock room is managed by this plant's unit. The second is managed by unit
            // 1, so its reception must not be written.
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (?, 'P6BR', ?)", plant, plant);
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (?, 'P6BS', 1)", plant + 1);
            String rsh = "insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, QUANTITY, PURCHASEORDERNUMBER, "
                    + "RECEIPTNUMBER, PROCESSBUSINESSUNIT_ID, RECEIVEDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'R1', 'L2', 3, 5700411, 5700412, ?, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)";
            // The arguments are the reception id, the stock room and the process unit. The second
            // reception goes into the other plant's stock room.
            update(con, rsh, plant + 1, plant, plant);
            update(con, rsh, plant + 2, plant + 1, plant);

            runOnce(con, 5700410, plant, 61);
            File[] files = folder.listFiles((d, n) -> n.startsWith("pospobrct"));
            assertEquals(1, files.length);
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1);
            assertEquals(lines.toString(), 1, lines.size());
            // The line carries purchase order 5700411, receipt 5700412, unit 064 and reception id
            // 5700401, and ends with the location L2 and the row R1.
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;5700411;1;5700412;064;5700401;") && lines.get(0).endsWith(";EACH;L2;R1"));
        }
    }

    /**
     * D-62: the POS daily invoice export (export(5)) writes each finalized invoice not yet sent to the daily system
     * as an IH line and an ID line per invoice line to a pos_artrans*.csv file of FINEXPDIRDAILYSYSTEM and stamps it
     * sent; an invoice whose debtor has no legacy customer number is left out and stays to be sent.
     */
    @Test
    public void dailyInvoicesWithLegacyNumbersAreExported() throws Exception {
        TestServer.start();
        long plant = 5700500;
        File folder = Files.createTempDirectory("p6b-pos-daily").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 62, "POS export daily invoices");
            plant(con, plant, "P6BD");
            setting(con, plant, "FINEXPDIRDAILYSYSTEM", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6D', 'P6B POS unit', ?)", plant, plant);
            // The line type's description 'Rental' appears in the ID line as 'Ren'.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE) values (?, 3)", plant);
            update(con, "insert into INVOICELINETYPE_DESC (INVOICELINETYPE_ID, LANGUAGE_ID, DESCRIPTION) values (?, 1, 'Rental')", plant);
            // Only the debtor with a legacy number is sent; the one with null must keep
            // EXPDATEDAILYSYSTEM null.
            daily(con, plant, plant + 1, "LEG6B1");
            daily(con, plant, plant + 2, null);

            runOnce(con, 5700510, plant, 62);
            File[] files = folder.listFiles((d, n) -> n.startsWith("pos_artrans"));
            assertEquals(1, files.length);
            List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                    .filter(l -> l.contains(";570050")).collect(Collectors.toList());
            assertEquals(lines.toString(), 2, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("IH;LEG6B1;0000;0LEG6B1;P6B DAILY;10.00;5700501;") && lines.get(0).contains(";P6D;5700501;"));
            // 2.00 is the billed quantity 2, and 10.00 the line amount 10.
            assertEquals("ID;5700501;LEG6B1;000;0LEG6B1;;Ren;P6B LINE;P6B;2.00;3;10.00", lines.get(1));
            // The sent stamp sits in INVOICEHEADEREXTRAINFO, so daily() inserts that row for each
            // invoice.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ? and EXPDATEDAILYSYSTEM is not null", plant + 1));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ? and EXPDATEDAILYSYSTEM is null", plant + 2));
        }
    }

    /**
     * D-60: the POS purchase-order export (export(3)) writes each line of an approved purchase order not yet
     * exported to a pospobord*.dat file with the supplier, the ship-to address of the ordering unit's plant and
     * the product, size and turnover group codes, and marks the order and its lines exported; an order with a
     * line of a tax code other than T or R is left out as a whole (the run reports a failure) and goes out
     * once its line is corrected, while the exported order is not sent again; a line ordered for a work order ships
     * to the work order's unit and is booked on its plant.
     */
    @Test
    public void purchaseOrdersWithValidLinesAreExportedOnce() throws Exception {
        TestServer.start();
        long plant = 6300000;
        File folder = Files.createTempDirectory("plant-pos-po").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 60, "POS export purchase orders");
            plant(con, plant, "PL7P");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, 'PO street 7', '6300', 'PO city', 'NJ')", plant);
            // The plant's address is the ship-to address written for an order of its unit.
            update(con, "update PLANT set ADDRESS_ID = ? where PLANT_ID = ?", plant, plant);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '7', 'Plant POS unit', ?)", plant, plant);
            update(con, "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, ACTIVE, PAYMENTTERMS) values (?, 6300001, 'Plant supplier', 'Y', 'NET 30')", plant);
            update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE) values (?, 'PL7SHIRT')", plant);
            update(con, "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE) values (?, 'XL')", plant);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (?, '6310')", plant);
            // Tax code T is accepted. X is not, so the second order is left out as a whole in the
            // first run.
            order(con, plant, plant + 1, "T");
            order(con, plant, plant + 2, "X");
            // the line of the third order is ordered for a work order of a unit of another plant
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, 'WO street 8', '6308', 'WO city', 'PA')", plant + 8);
            // A second plant with its own address and unit code '8', which appears as 008 in the
            // third order's line.
            plant(con, plant + 8, "PL7W");
            update(con, "update PLANT set ADDRESS_ID = ? where PLANT_ID = ?", plant + 8, plant + 8);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '8', 'Plant WO unit', ?)", plant + 8, plant + 8);
            order(con, plant, plant + 3, "T");
            update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, STATUS_ID, ?, 1, 1, "
                    + "CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'", plant + 3, plant + 3, plant + 8);
            // PURCHASEORDERLINE_ID plant + 3 ties the work order line to the third order's line.
            update(con, "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, PURCHASEORDERLINE_ID) "
                    + "values (?, ?, 10, 0, 0, ?)", plant + 3, plant + 3, plant + 3);

            runOnce(con, 6300010, plant, 60);
            // the order left out makes the run report a failure
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6300010"));
            // a line with an ordered and a cancelled quantity goes out twice: the ordered quantity, then the cancelled one
            List<String> lines = poLines(folder, 6300001);
            assertEquals(lines.toString(), 2, lines.size());
            // Price 2.5 times the ordered 10 gives 25.00, written with the quantity 10.00.
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;6300001;6300001;")
                    && lines.get(0).endsWith(";Standard;007;PO street 7;;PO city;NJ;6300;;T;NET 30;PL7 remark;;0;SUP7 PL7SHIRT XL;25.00;10.00;EACH;2.50;01.007.6310.01.000.00000;"));
            // The cancelled 2 goes out negative: -2.00, and -5.00 at price 2.5.
            assertTrue(lines.get(1), lines.get(1).startsWith("ABS;CANCEL;6300001;6300001;") && lines.get(1).contains(";SUP7 PL7SHIRT XL;-5.00;-2.00;EACH;"));
            assertEquals(0, poLines(folder, 6300002).size());
            // the work order's unit is the ship-to location and the plant of the account
            lines = poLines(folder, 6300003);
            assertEquals(lines.toString(), 2, lines.size());
            // The turnover group 6310 is written here without padding, unlike the six digits of
            // the invoice export.
            assertTrue(lines.get(0), lines.get(0).contains(";Standard;008;WO street 8;;WO city;PA;6308;;T;") && lines.get(0).endsWith(";01.008.6310.01.000.00000;"));
            assertEquals(1, number(con, "select count(*) from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? and POSEXPORTED = 'Y' and FINEXPDATE is not null", plant + 1));
            // The ordered and cancelled quantities are recorded as exported, so the second run
            // writes nothing more for this line.
            assertEquals(1, number(con, "select count(*) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? and FINEXPQTYORDERED = 10 and FINEXPQTYCANCELLED = 2", plant + 1));
            assertEquals(1, number(con, "select count(*) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? and FINEXPDATE is null", plant + 2));

            update(con, "update PURCHASEORDERLINE set TAXCODE = 'R' where PURCHASEORDERLINE_ID = ?", plant + 2);
            // The folder is emptied, so after the second run poLines finds exactly one file.
            for (File f : folder.listFiles()) {
                f.delete();
            }
            runOnce(con, 6300011, plant, 60);
            // Orders already exported are not written again.
            assertEquals(0, poLines(folder, 6300001).size() + poLines(folder, 6300003).size());
            lines = poLines(folder, 6300002);
            assertEquals(lines.toString(), 2, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("ABS;CREATE;6300002;6300001;") && lines.get(0).contains(";R;NET 30;"));
        }
    }

    /** The lines of one purchase order in the purchase-order file (the export takes the orders of every plant). */
    private static List<String> poLines(File folder, long purchaseOrderNumber) throws Exception {
        // Every call expects exactly one purchase-order file in the folder.
        File[] files = folder.listFiles((d, n) -> n.startsWith("pospobord"));
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).stream()
                .filter(l -> l.split(";")[2].equals(String.valueOf(purchaseOrderNumber))).collect(Collectors.toList());
    }

    private static void order(Connection con, long plant, long id, String taxCode) throws Exception {
        update(con, "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, SUPPLIER_ID, BUSINESSUNIT_ID, APPROVALDATE, "
                + "APPROVALUSER_ID, REMARK, POSEXPORTED, TIMESTAMP) select ?, ?, STATUS_ID, ?, ?, CURRENT_DATE, -999, 'PL7 remark', 'N', CURRENT_TIMESTAMP "
                + "from STATUS where STATUSTYPE = 'PO' and CODE = '20'", id, id - plant + 6300000, plant, plant);
        // Each line orders 10, cancels 2 at price 2.5. The product, size and turnover group all
        // have the plant's id.
        update(con, "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, "
                + "QUANTITYCANCELLED, PURCHASEPRICE, TAXCODE, SUPPLIERPRODUCTCODE, TURNOVERGROUP_ID) values (?, ?, ?, ?, 10, 2, 2.5, ?, 'SUP7', ?)",
                id, id, plant, plant, taxCode, plant);
    }

    private static void daily(Connection con, long plant, long id, String legacyNumber) throws Exception {
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER) values (?, ?, 'P6B daily', 'Y', ?, 1, ?)",
                id, id, id, legacyNumber);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'P6B daily')", id, id, id);
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, PAYTHISAMOUNT, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, "
                + "DELTOCUSTOMERNAME, DELTOSTREET, DELTOCITY, DELTOSTATE, DELTOZIPCODE, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, STATUS_ID, EXPORTED) select ?, ?, "
                + "CURRENT_DATE, 10, ?, ?, 'P6B daily', 'Daily street 1', 'Daily city', 'NY', '5705', ?, 1, STATUS_ID, 'Y' from STATUS where STATUSTYPE = 'IN' and CODE = '2'",
                id, id, id, id, plant);
        update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", id);
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, INVOICELINETYPE_ID, EXTEND, ADJUSTEDAMOUNT, "
                + "ADJUSTMENTBILLEDQTY, BILLEDQTY, PRICE) values (?, ?, 1, 'P6B', 'P6B line', 10, ?, 'Y', 0, 0, 2, 5)", id, id, plant);
    }

    private static void invoice(Connection con, long plant, long id, long turnoverGroup) throws Exception {
        // The invoice line gets the header's id, so a test can update the line through the invoice
        // id.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, PAYTHISAMOUNT, BILLTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, "
                + "DELTOCUSTOMER_LINK_ID, DELTOCUSTOMERNUMBER, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, STATUS_ID, EXPORTED) select ?, ?, CURRENT_DATE, 10, ?, ?, ?, ?, ?, 1, "
                + "STATUS_ID, 'N' from STATUS where STATUSTYPE = 'IN' and CODE = '2'", id, id, plant + 1, plant + 1, plant + 1, plant + 1, plant);
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, TURNOVERGROUP_ID, EXTEND, ADJUSTEDAMOUNT, "
                + "BILLEDQTY, PRICE) values (?, ?, 1, 'P6B', 'P6B line', 10, ?, 'Y', 0, 2, 5)", id, id, turnoverGroup);
    }

    private static void customer(Connection con, long id, String state) throws Exception {
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, 'POS street 1', '5300', 'POS city', ?)", id, state);
        // The customer's id and number are the same, and its legal name ends in id - PLANT. It has
        // been active since ten days back, with an end date far ahead.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, "
                + "MAILADDRESS_ID, PHONENO, DATEACTIVE, DATEINACTIVE) values (?, ?, 'P5C POS', ?, 'Y', ?, ?, 1, ?, ?, '555-123-4567', CURRENT_DATE - 10, DATE '2999-12-31')",
                id, id, "P5C POS " + (id - PLANT), PLANT, id, PLANT, id);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, DISTRICT, STATEMENTFLAGCODE, TIMESTAMP) values (?, 7, 1, CURRENT_TIMESTAMP)", id);
    }
}
