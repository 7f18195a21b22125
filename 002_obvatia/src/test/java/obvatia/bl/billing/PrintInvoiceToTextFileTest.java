/*
 * Checks that PrintInvoiceToTextFile and its Paris, Unitex and Leef variants write an invoice as a
 * text file of the plant's print jobs folder. The class setup seeds one plant, unit, customer and
 * invoice, points the plant's PRINTBATCHPATH setting at a temporary folder, and rebuilds the
 * settings list. Each test clears old DIRECTINVOICE files, runs a print through inPlantSession
 * inside a plant session and a transaction, then reads the file listed by printed. The batch test
 * places a shell script in the batch folder that records its arguments, showing which file the
 * print hands on and that an empty result is not handed on. The two static helpers are also used
 * by the route invoice test.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.util.ABSFolders;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G10: invoices printed as a text file of the plant's print jobs folder (PrintInvoiceToTextFile and the
 * customer variants), run in a session of the invoice's plant as the invoice dialogs start them.
 */
public class PrintInvoiceToTextFileTest {

    /**
     * Ids of all seeded rows; PLANT doubles as the id of the currency, plant address, lookup rows
     * and the invoice line type.
     */
    private static final long PLANT = 4700100;
    private static final long BU = 4700100;
    private static final long CUSTOMER = 4700101;
    private static final long INVOICE = 4700111;

    /**
     * Temporary folder that the plant's PRINTBATCHPATH setting points to; the batch test writes
     * its script here.
     */
    private static File batchFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        batchFolder = Files.createTempDirectory("b4invbatch").toFile();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B4I', 'Invoice print test', 2, 2, 0)", PLANT);
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'B4I', 'Invoice print plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'B4IBU', 'Invoice print unit', ?)", BU, PLANT);
            // MERGE with KEY (NAME, PLANT_ID) inserts or replaces the plant's PRINTBATCHPATH row,
            // so the setup does not fail on a database where that row already exists.
            update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('PRINTBATCHPATH', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, batchFolder.getPath());
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Print street 7', '4701', 'Print city')", CUSTOMER);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Plant street 1', '4700', 'Plant city')", PLANT);
            update(con, "update PLANT set ADDRESS_ID = ? where PLANT_ID = ?", PLANT, PLANT);
            // what the full customer load reads
            update(con, "insert into SALESAREA (SALESAREA_ID, CODE) values (?, 'B4SA')", PLANT);
            update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, 'B4MS')", PLANT);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'B4')", PLANT);
            update(con, "insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'B4CM')", PLANT);
            update(con, "insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', 'B4DN')", PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 47)", PLANT);
            // Unlike the route invoice test, no INVOICECOPIES is set here.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                    + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID, SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, COMMUNICATIONMETHOD_ID, "
                    + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (?, ?, 'B4 print customer', 'Y', ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    CUSTOMER, CUSTOMER, PLANT, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", CUSTOMER);
            // Header amounts of 36 match the one line below; the invoice number equals its id.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STREET, ZIPCODE, CITY, "
                    + "BILLTOCUSTOMERNUMBER, BILLTOCUSTOMERNAME, DELTOCUSTOMERNUMBER, DELTOCUSTOMERNAME, DELTOSTREET, DELTOZIPCODE, DELTOCITY) "
                    + "values (?, ?, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1102, ?, ?, ?, ?, 0, 1, 36, 36, 36, 'Print street 7', '4701', 'Print city', ?, 'B4 print customer', ?, 'B4 print customer', "
                    + "'Print street 7', '4701', 'Print city')", INVOICE, INVOICE, BU, CUSTOMER, CUSTOMER, PLANT, CUSTOMER, CUSTOMER);
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", INVOICE);
            // A line type of its own, keyed by PLANT, with TYPE 1.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (?, 'B4 rent', 1)", PLANT);
            // 12 × 3 = 36, the amount that appears in the file as 3600.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT) "
                    + "values (?, ?, ?, 1, 'B4TOWEL', 'B4 bath towel', 12, 3, 36)", INVOICE, INVOICE, PLANT);
            update(con, "insert into INVOICELINEPRODUCT (INVOICELINE_ID) values (?)", INVOICE);
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Removes earlier DIRECTINVOICE files of plant B4I so the single-file assertions see only this
     * test's output.
     */
    @Before
    public void clearPrintJobs() throws Exception {
        for (Path old : printed("B4I", "DIRECTINVOICE")) {
            Files.delete(old);
        }
    }

    @Test
    public void invoiceIsPrintedWithItsCustomerAndLines() throws Exception {
        // The Call lambda runs inside a session of plant B4I and unit B4IBU.
        inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> Main.getBean(PrintInvoiceToTextFile.class).printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE)), false, true, null));
        List<Path> files = printed("B4I", "DIRECTINVOICE");
        assertEquals(files.toString(), 1, files.size());
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        // bill-to and delivery address block, the customer number, and the invoice total in cents
        assertTrue(text, text.contains("B4 print customer") && text.contains("Print street 7") && text.contains("Print city          4701"));
        // 4700101 is the customer number seeded above, and 3600 is the total of 36.00 at two
        // decimals; the earlier check expects the city padded to 20 characters ("Print city" plus
        // 10 spaces) before the zipcode.
        assertTrue(text, text.contains("4700101") && text.contains("3600"));
    }

    @Test
    public void invoicesAreFoundByNumberAndOnlyAPrintedFileGoesToTheBatch() throws Exception {
        // A script named PRINTDIRECTINVOICE.BAT in the batch folder, plus a marker file that the
        // script appends its arguments to.
        File batch = new File(batchFolder, "PRINTDIRECTINVOICE.BAT");
        File marker = new File(batchFolder, "printed.txt");
        // A POSIX shell script despite the .BAT name; each run adds one line with all its
        // arguments to the marker file.
        Files.write(batch.toPath(), ("#!/bin/sh\necho \"$@\" >> \"" + marker + "\"\n").getBytes(StandardCharsets.ISO_8859_1));
        // Without the execute bit the script could not be started as a program.
        batch.setExecutable(true);
        try {
            // by number: the unknown number is left out
            inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> Main.getBean(PrintInvoiceToTextFile.class)
                    .printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE, 4799999L)), false, false, null));
            // One file is expected although two numbers were asked for.
            List<Path> files = printed("B4I", "DIRECTINVOICE");
            assertEquals(files.toString(), 1, files.size());
            String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
            // The address block appears once, so the unknown number 4799999 added no invoice to
            // the file.
            assertEquals(text, 1, text.split("Print city          4701", -1).length - 1);
            String batchArgs = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.ISO_8859_1);
            // The script received the printed file's name, and its last argument is the plant code
            // B4I.
            assertTrue(batchArgs, batchArgs.contains(files.get(0).getFileName().toString()) && batchArgs.trim().endsWith("B4I"));

            // nothing found: an empty file that is not printed
            Files.delete(files.get(0));
            // The marker is removed so that the next step can tell whether the script ran again.
            Files.delete(marker.toPath());
            // Only the unknown number: nothing is found.
            inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> Main.getBean(PrintInvoiceToTextFile.class)
                    .printInvoices(null, new ArrayList<>(Arrays.asList(4799999L)), false, false, null));
            files = printed("B4I", "DIRECTINVOICE");
            // A file is still created, but it is empty; files.get(0) fails if no file was written.
            assertEquals(0, Files.size(files.get(0)));
            // The marker is absent, so the script did not run for the empty file.
            assertTrue(!marker.exists());
        } finally {
            // Removes the script even when an assertion fails, so the other tests do not find it
            // in the batch folder.
            Files.delete(batch.toPath());
        }
    }

    @Test
    public void parisVariantPrintsTheInvoice() throws Exception {
        inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> Main.getBean(PrintInvoiceToTextFileParis.class).printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE)), false, true, null));
        assertPrinted();
    }

    @Test
    public void unitexVariantPrintsTheInvoice() throws Exception {
        inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> Main.getBean(PrintInvoiceToTextFileUnitex.class).printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE)), false, true, null));
        assertPrinted();
    }

    @Test
    public void leefVariantPrintsTheInvoice() throws Exception {
        inPlantSession(PLANT, "B4I", BU, "B4IBU", () -> {
            PrintInvoiceToTextFileLeef leef = Main.getBean(PrintInvoiceToTextFileLeef.class);
            // The Leef bean is initialized before printInvoices, unlike the other variants.
            leef.initialize(false, null);
            leef.printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE)), false, true, null);
        });
        assertPrinted();
    }

    /**
     * The lighter check shared by the variant tests: one file that holds the customer name and
     * street.
     */
    private static void assertPrinted() throws Exception {
        List<Path> files = printed("B4I", "DIRECTINVOICE");
        assertEquals(files.toString(), 1, files.size());
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("B4 print customer") && text.contains("Print street 7"));
    }

    /**
     * A Runnable-like callback whose run may throw checked exceptions, so the print calls can be
     * passed as lambdas.
     */
    interface Call {
        void run() throws Exception;
    }

    /** Runs a call in a transaction of its own, as the transactional managers of the client calls do. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        public void run(Call call) throws Exception {
            call.run();
        }
    }

    /** Runs the call in a session of the plant and unit, in a transaction. */
    static void inPlantSession(long plantId, String plantCode, long buId, String buCode, Call call) throws Exception {
        // The plant carries only its id and code, which is all the session is given here.
        Plant plant = new Plant(plantId);
        plant.setCode(plantCode);
        // Dummy session of the plant, started as a nested session and ended in the finally block
        // below even when the call throws.
        Session session = AppServer.getInstance().createDummySession(plant);
        AppServer.startNestedSession(session);
        try {
            // The unit is set on the session with its code and plant, before the call runs.
            BusinessUnit bu = new BusinessUnit(buId);
            bu.setCode(buCode);
            bu.setPlant(plant);
            session.setBusinessUnit(bu);
            GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
            // Checking for the bean and registering it happen under one lock on this class, so
            // concurrent callers cannot both register it; it is registered once, under the class
            // name, and then reused.
            synchronized (PrintInvoiceToTextFileTest.class) {
                if (!context.containsBean(InTransaction.class.getName())) {
                    context.registerBean(InTransaction.class.getName(), InTransaction.class);
                }
            }
            ((InTransaction) context.getBean(InTransaction.class.getName())).run(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    /** The print files of the plant whose names start so. */
    static List<Path> printed(String plantCode, String prefix) throws Exception {
        // Lists only the top level of the plant's print jobs folder.
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(plantCode));
        // Files.list keeps the directory open until the stream is closed, hence
        // try-with-resources; the returned list is collected before the close.
        try (Stream<Path> all = Files.list(folder.toPath())) {
            return all.filter(p -> p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
    }

}
