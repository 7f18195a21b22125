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
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-52: the plant process that exports the finalized invoices not yet sent to Docuware, run by the scheduler,
 * makes the PDF of each finalized invoice (not consolidated: no parent) of a plant with an EXPDIRDOCUWARE folder,
 * marks it as exported today and leaves the invoices that are not finalized.
 */
public class ExportToDocuwareTest {

    @Test
    public void finalizedInvoicesAreMarkedExported() throws Exception {
        // The plant gets an EXPDIRDOCUWARE folder, the condition for its invoices to be exported;
        // this test never reads the folder.
        TestServer.start();
        long plant = 5800400;
        File folder = Files.createTempDirectory("p6c-docuware").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 52, "Export to Docuware");
            plant(con, plant, "P6C4");
            setting(con, plant, "EXPDIRDOCUWARE", folder.getPath(), "S");
            // The settings list is rebuilt after the setting row is inserted and before the run,
            // so the run sees this plant's folder.
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5800401, 'P6CBU4', 'P6C docuware unit', ?)", plant);
            // Frequency number 0 makes the invoices of the first helper direct invoices; the
            // helper refers to id 7000100.
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (7000100, 0)");
            // The customer is its own debtor, and its link row has the same id (7000101), which
            // the first helper uses as bill-to link.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID) values (7000101, 5800402, 'P6C debtor', 'Y', 7000101, 1)");
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7000101, 7000101, 5800402, 'P6C debtor')");
            // Status code '2' is the finalized invoice that is exported; code '1' is not finalized
            // and must stay unmarked.
            invoice(con, 5800410, "2");
            invoice(con, 5800411, "1");
            runOnce(con, 5800420, plant, 52);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800420"));
            // EXPORTDOCUWARE holds the day of the export, so the check compares it with
            // CURRENT_DATE.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800410 and EXPORTDOCUWARE = CURRENT_DATE"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800411 and EXPORTDOCUWARE is null"));
        }
    }

    /** The run of a plant exports that plant's invoices only; another plant's invoice waits for its own run. */
    @Test
    public void otherPlantsInvoicesAreLeft() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 52, "Export to Docuware");
            // Each plant's unit is plant id + 1, so 5800501 and 5800601 below are the units of
            // these two plants.
            plantWithUnitAndFolder(con, 5800500, "P6C5");
            plantWithUnitAndFolder(con, 5800600, "P6C6");
            debtor(con, 5800502, 1);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (5800503, 0)");
            invoice(con, 5800510, 5800501, 5800502, 5800503);
            invoice(con, 5800610, 5800601, 5800502, 5800503);
            // Only the first plant runs; the second plant's invoice, with the same debtor and
            // frequency, must stay unmarked.
            runOnce(con, 5800520, 5800500, 52);
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800510 and EXPORTDOCUWARE = CURRENT_DATE"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800610 and EXPORTDOCUWARE is null"));
        }
    }

    /**
     * A weekly invoice (frequency number 10, no parent) is exported with the periodical layout,
     * and its report gets the language of the debtor.
     */
    @Test
    public void periodicalInvoiceHasItsLayoutAndTheDebtorsLanguage() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 52, "Export to Docuware");
            File folder = plantWithUnitAndFolder(con, 5800700, "P6C7");
            // The debtor's language has code DE_DE, which the request must carry as the language
            // parameter.
            update(con, "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) values (5800703, 'DE_DE', 'P6C German', 'Y', 'de')");
            // Frequency number 10 makes the invoice periodical, and periodical invoices use the
            // Invoice.rpt layout.
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (5800704, 10)");
            debtor(con, 5800702, 5800703);
            invoice(con, 5800710, 5800701, 5800702, 5800704);
            runOnce(con, 5800720, 5800700, 52);
            // The files are written to a subfolder named after the debtor, whose id and number are
            // both 5800702.
            File[] pdfs = new File(folder, "5800702").listFiles();
            assertEquals(1, pdfs.length);
            // The written file holds the report request as text, so it can be read as a string and
            // searched for the report and its parameters.
            String request = Files.readString(pdfs[0].toPath());
            assertTrue(request, request.contains("report=Invoice.rpt") && request.contains("{?PARAM_LANGUAGECODE}=DE_DE"));
        }
    }

    /** A direct invoice (frequency number 0, no parent) of the debtor in the docuware unit in the given invoice status. */
    private static void invoice(Connection con, long id, String status) throws Exception {
        // The status id comes from a select on STATUS, so a status code with no 'IN' row inserts
        // no invoice and raises no error. The invoice number equals the id.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMERNUMBER, INVOICEBUSINESSUNIT_ID, "
                + "BILLTOCUSTOMER_LINK_ID, DOCUMENTTYPE, INVOICEFREQUENCY_ID, STATUS_ID) select ?, ?, CURRENT_DATE, 5800402, 5800401, 7000101, 1, 7000100, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'IN' and CODE = ?", id, id, status);
    }

    /** A finalized invoice (no parent) of the debtor, also its delivery customer, in the unit with the frequency. */
    private static void invoice(Connection con, long id, long unit, long debtor, long frequency) throws Exception {
        // Code '2' is fixed here, so every invoice of this helper is finalized; the debtor's id is
        // used for both the bill-to and the delivery link.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                + "DELTOCUSTOMER_LINK_ID, DOCUMENTTYPE, INVOICEFREQUENCY_ID, STATUS_ID) select ?, ?, CURRENT_DATE, ?, ?, ?, 1, ?, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'IN' and CODE = '2'", id, id, unit, debtor, debtor, frequency);
    }

    /** A plant with its unit (plant id + 1) and its own EXPDIRDOCUWARE folder, which it returns. */
    private static File plantWithUnitAndFolder(Connection con, long plant, String code) throws Exception {
        // Each plant gets its own temporary folder, so the files of one plant's run never mix with
        // another's.
        File folder = Files.createTempDirectory("p6c-docuware").toFile();
        plant(con, plant, code);
        setting(con, plant, "EXPDIRDOCUWARE", folder.getPath(), "S");
        AppServer.getInstance().buildSystemSettingsList();
        // The unit takes the plant's code and id plant + 1, which the tests pass as
        // INVOICEBUSINESSUNIT_ID.
        update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P6C docuware unit', ?)", plant + 1, code, plant);
        return folder;
    }

    /** A debtor (its own master account) in the language. */
    private static void debtor(Connection con, long id, long language) throws Exception {
        // All ids are the same number, so the customer is its own debtor and master account, and
        // the link id can be passed as the debtor.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'P6C debtor', 'Y', ?, ?, ?)",
                id, id, id, id, language);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'P6C debtor')", id, id, id);
    }
}
