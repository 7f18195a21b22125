package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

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
        TestServer.start();
        long plant = 5800400;
        File folder = Files.createTempDirectory("p6c-docuware").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 52, "Export to Docuware");
            plant(con, plant, "P6C4");
            setting(con, plant, "EXPDIRDOCUWARE", folder.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5800401, 'P6CBU4', 'P6C docuware unit', ?)", plant);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (7000100, 0)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID) values (7000101, 5800402, 'P6C debtor', 'Y', 7000101, 1)");
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7000101, 7000101, 5800402, 'P6C debtor')");
            invoice(con, 5800410, "2");
            invoice(con, 5800411, "1");
            runOnce(con, 5800420, plant, 52);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800420"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800410 and EXPORTDOCUWARE = CURRENT_DATE"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800411 and EXPORTDOCUWARE is null"));
        }
    }

    /** A direct invoice (frequency number 0, no parent) of the debtor in the docuware unit in the given invoice status. */
    private static void invoice(Connection con, long id, String status) throws Exception {
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMERNUMBER, INVOICEBUSINESSUNIT_ID, "
                + "BILLTOCUSTOMER_LINK_ID, DOCUMENTTYPE, INVOICEFREQUENCY_ID, STATUS_ID) select ?, ?, CURRENT_DATE, 5800402, 5800401, 7000101, 1, 7000100, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'IN' and CODE = ?", id, id, status);
    }
}
