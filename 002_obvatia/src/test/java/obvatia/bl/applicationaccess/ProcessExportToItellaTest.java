/*
 * The class setup builds one plant with its address, unit and Itella settings, pointing at a
 * temporary export folder. It adds a customer that is its own debtor, with billing info for
 * external printing, and one invoice in status IN 2. The first test runs process 94 twice: the
 * first run exports and stamps the invoice, and the second then finds nothing and fails. The
 * second test adds a plant whose ids are those constants + 50, with its own folder and invoice.
 * That invoice reuses CUSTOMER from the class setup, so the test needs that setup too.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.zip.ZipFile;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-94: the plant process that exports the settled invoices of the debtors printed externally as Itella letter
 * bundles (ProcessExportToItella): each invoice becomes a ZIP of its PDF and letter-bundle XML in the export
 * folder and is stamped as exported, so that the next run finds nothing and fails.
 */
public class ProcessExportToItellaTest {

    /**
     * PLANT is also the id of the plant's address and of the country row; CUSTOMER is also its
     * link id and its debtor id.
     */
    static final long PLANT = 5600200;
    static final long BU = 5600201;
    static final long CUSTOMER = 5600210;
    static final long INVOICE = 5600220;

    /**
     * Created once per class; the ZIP is looked up here by invoice id.
     */
    static File exportFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        exportFolder = Files.createTempDirectory("p6aitella").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 94, "Export to Itella");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'P6A street 1', '5600', 'P6A city')", PLANT);
            // The language is copied from plant 1 by insert-select, so no row is written if plant
            // 1 is missing.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, ADDRESS_ID, EMAIL, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P6B', 'P6A Itella plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 'plant@p6a.test', 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT, PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, VATNUMBER) values (?, 'P6ABU2', 'P6A Itella unit', ?, 'FI5600')", BU, PLANT);
            setting(con, PLANT, "LOGDESTINATION", "0", "I");
            setting(con, PLANT, "EXPDIRITELLA", exportFolder.getPath(), "S");
            setting(con, PLANT, "EXPITELLACUSTOMERID", "P5600001", "S");
            setting(con, PLANT, "EXPITELLAPASSWORD", "p6a", "S");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'FI')", PLANT);
            // DEBTOR_ID is the customer itself, and COUNTRY_ID and INVOICEADDRESS_ID both take the
            // value PLANT, the FI country row and the plant's address.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, "
                    + "INVOICEADDRESS_ID, EMAIL) values (?, ?, 'P6A Itella customer', 'Y', 1, ?, ?, 1, ?, ?, 'cust@p6a.test')", CUSTOMER, CUSTOMER, BU, CUSTOMER, PLANT, PLANT);
            // The link id equals the customer id, which the invoice below uses for both its
            // bill-to and deliver-to link.
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            // the debtor's invoices are printed externally
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PRINTINVOICE, IBANNO) values (?, 2, 'FI5600000000')", CUSTOMER);
            // IN code 2 is the invoice status looked up by code; all three amounts are 25.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                    + "DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, "
                    + "PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, CONTACTPERSONNAME) "
                    + "values (?, ?, CURRENT_DATE, (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'), ?, ?, ?, ?, ?, 1, 0, 1, null, 25, 25, 25, 'P6A contact')",
                    INVOICE, INVOICE, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (?, CURRENT_DATE + 30)", INVOICE);
        }
        // Rebuilt after the setting merges so the run reads the Itella folder and credentials
        // written above.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void exportsTheSettledInvoiceOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Process 94 is the PROCESS row merged in the class setup.
            runOnce(con, 5600300, PLANT, 94);
            String log = logLines(con, 5600300);
            assertEquals(log, 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5600300"));
            // The export stamps EXPORTITELLA with the run's date.
            assertEquals(log, 1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXPORTITELLA = CURRENT_DATE", INVOICE));
            File zip = new File(exportFolder, INVOICE + ".zip");
            assertTrue(log, zip.isFile());
            try (ZipFile z = new ZipFile(zip)) {
                // The letter-bundle XML is named after the invoice id.
                String xml = new String(z.getInputStream(z.getEntry(INVOICE + ".xml")).readAllBytes(), "UTF-8");
                // the invoice's PDF beside its letter bundle
                assertEquals(2, z.size());
                // customerId comes from EXPITELLACUSTOMERID and the IBAN from CUSTOMERBILLINGINFO.
                assertTrue(xml, xml.contains("customerId=\"P5600001\"") && xml.contains("FI5600000000"));
            }
            // nothing left to export: the second run ends as failed
            runOnce(con, 5600301, PLANT, 94);
            // Status 3 is the failed run, as in the other plant-process tests.
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5600301"));
        }
    }

    /** D-94: a direct invoice of a second plant: the plant's address as sender, the amount with its cents, the direct-invoice layout. */
    @Test
    public void sendsTheDirectInvoiceWithPlantAddressAndCents() throws Exception {
        // A separate folder keeps this plant's ZIP apart from the first test's output.
        File folder = Files.createTempDirectory("p6citella").toFile();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'P6C sender street', '5601', 'P6C town')", PLANT + 50);
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P6C', 'P6C Itella plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT + 50, PLANT + 50);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6CBU', 'P6C Itella unit', ?)", BU + 50, PLANT + 50);
            setting(con, PLANT + 50, "LOGDESTINATION", "0", "I");
            setting(con, PLANT + 50, "EXPDIRITELLA", folder.getPath(), "S");
            setting(con, PLANT + 50, "EXPITELLACUSTOMERID", "P5600002", "S");
            setting(con, PLANT + 50, "EXPITELLAPASSWORD", "p6c", "S");
            // PAYTHISAMOUNT 49.60 differs from the 40 of the other amounts, so the XML check shows
            // which field the total comes from.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                    + "DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, "
                    + "PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, CONTACTPERSONNAME) "
                    + "values (?, ?, CURRENT_DATE, (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'), ?, ?, ?, ?, ?, 1, 0, 1, null, 40, 40, 49.60, 'P6C contact')",
                    INVOICE + 50, INVOICE + 50, BU + 50, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (?, CURRENT_DATE + 30)", INVOICE + 50);
            // Rebuilt inside the test because the new plant's settings were written just above.
            AppServer.getInstance().buildSystemSettingsList();
            runOnce(con, 5600350, PLANT + 50, 94);
            String log = logLines(con, 5600350);
            try (ZipFile z = new ZipFile(new File(folder, (INVOICE + 50) + ".zip"))) {
                String xml = new String(z.getInputStream(z.getEntry((INVOICE + 50) + ".xml")).readAllBytes(), "UTF-8");
                // The sender address is the second plant's own, not PLANT's.
                assertTrue(xml, xml.contains("address=\"P6C sender street\" postalCode=\"5601\" city=\"P6C town\""));
                // 49.60 appears as 49.6: the cents are kept and the trailing zero is dropped.
                assertTrue(xml, xml.contains("totalAmount=\"49.6\""));
                // The PDF entry of a direct invoice is named with the DirectInvoiceEU_ prefix and
                // the invoice id.
                assertTrue(log, z.getEntry("DirectInvoiceEU_" + (INVOICE + 50) + ".pdf") != null);
            }
        }
    }
}
