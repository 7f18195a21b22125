/*
 * Builds a chain of rows around one client delivery note with a single line. It adds a workstation
 * whose print configuration sends two reports of one dialog to two printers. It then posts one
 * PRINTCLIENTDELIVERYNOTE Update. Afterwards it reads the note and its line back from the database
 * and looks at the files in the laser printer's output directory. That directory is emptied before
 * the rows are inserted, so only this run's print is counted. Ids start at 9140001, and many
 * tables share that id, so most references below point at 9140001.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E18 PRINTCLIENTDELIVERYNOTE through the endpoint, update mode: a request with a closing date
 * closes the client delivery note (its lines get their outgoing quantities, the note its closing
 * date) and then prints the note on the workstation's printer.
 */
public class PrintClientDeliveryNoteCloseTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // prints of earlier runs on this test's printer are cleared
        File[] old = printerDir().listFiles();
        // listFiles gives null when the directory does not exist yet, as on a first run, so the
        // loop guards against that.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // One connection serves all inserts and is closed when the block ends. Each row is
        // inserted after the rows whose ids it names, apart from the customer naming itself.
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (9140001, 'P7B')");
            // MASTERACCOUNT_ID names the customer itself, and CURRENCY_ID names the currency
            // inserted just before.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) "
                    + "values (9140001, 9140001, 'AU17B home', 1, 9140001, 9140001)");
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9140001, 9140001)");
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, OUTREGISTRATION) values (9140001, 0, 1)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9140001, 9140001, 1, 'AU17B ward', 'Y')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9140001, 9140001, 1, 'AU17B point', 'Y')");
            TestServer.update(con, "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9140001, 9140001, 9140001, 'B1', 'Y')");
            // Client of the customer; CLIENTRESIDENT below places it in room B1 of the ward.
            TestServer.update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9140001, 9140001, 9140001, 'AU17B Dora', 'AU17B Dora', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9140001, 'AU17B Dora', 9140001, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (9140001, 9140001, 9140001, 9140001, 'AU17B Dora')");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9140001, 'AU17BSHIRT', 1)");
            TestServer.update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9140001, 9140001, 'AU17BSHIRT')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9140001, 'AU17BL')");
            TestServer.update(con, "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9140001, 9140001, 'AU17BL')");
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9140001, 'AU17BF')");
            TestServer.update(con, "insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) "
                    + "values (9140001, 1, 2026, 45, 9140001, 9140001, DATE '2026-11-03')");
            // The insert leaves CLOSINGDATE out; the test later expects the request to set it.
            TestServer.update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, "
                    + "SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9140001, 1, 1, 9140001, 9140001, 1, 9140001, 9140001, 'AU17B note', 0, DATE '2026-11-03', CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
            // The line starts with 2 scanned in, 1 counted in and nothing out. The column naming
            // the note is CLIENTDELIVERINOTE_ID in this table.
            TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                    + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9140001, 9140001, 9140001, 9140001, 9140001, 2, 1, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
            // Workstation 9140001 is the one the request names, and it selects the print
            // configuration below.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9140001, 'AU17B-WS', 'AU17B station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            // the station prints the client delivery note on its laser printer, another report elsewhere
            TestServer.update(con, "insert into DIALOGS (DIALOG_ID, CODE, ENDESCRIPTION, ACTIVE, GRIDONLY, DIALOGONLY, GARMENTSCAN, ORPACKSCAN, CONTAINERSCAN, "
                    + "CONFPRINTPREVIEW, RESIDENTIALITEMSCAN, DIALOGTYPE, REPORTTYPE, DEFINEUSERINSTRUCTIONS, FLEXFIELDS) values (9140001, 'AU17BPWB', 'AU17B dialog', "
                    + "'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '0', '0', '0', 'N')");
            // Both reports hang on dialog 9140001; only ClientDeliveryNote is expected to print.
            TestServer.update(con, "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME) values (9140001, 9140001, 'ClientDeliveryNote')");
            TestServer.update(con, "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME) values (9140002, 9140001, 'BatchList')");
            // printerDir looks in a directory named AU17B-LASER, which is this printer's
            // DESCRIPTION.
            TestServer.update(con, "insert into PRINTER (PRINTER_ID, PLANT_ID, DESCRIPTION, NAME) values (9140001, 1, 'AU17B-LASER', 'laser')");
            TestServer.update(con, "insert into PRINTER (PRINTER_ID, PLANT_ID, DESCRIPTION, NAME) values (9140002, 1, 'AU17B-OTHER', 'other')");
            // Two rows in one insert: ClientDeliveryNote goes to the laser printer and BatchList
            // to the other one, one copy each.
            TestServer.update(con, "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, PRINTER_ID, NUMBEROFCOPIES) "
                    + "values (9140001, 9140001, 9140001, 9140001, 1), (9140002, 9140001, 9140002, 9140002, 1)");
        }
    }

    @Test
    public void aClosingDateClosesTheNoteBeforeItIsPrinted() throws Exception {
        // Update mode, with the note's id, a closing date and the workstation whose configuration
        // picks the printer.
        Answer answer = WebServiceEndpointTest.post("PRINTCLIENTDELIVERYNOTE", "Update", "T-AU17B-PCDN1",
                "<PrintClientDeliveryNoteRequest><ClientDeliveryNoteID>9140001</ClientDeliveryNoteID><ClosingDate><Day>3</Day><Month>11</Month>"
                        + "<Year>2026</Year></ClosingDate><WorkstationID>9140001</WorkstationID></PrintClientDeliveryNoteRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // The count is 1 only once the request has stored a closing date on the note.
        assertEquals(1, TestServer.number("select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 9140001 and CLOSINGDATE is not null"));
        // Packs both out quantities into one number. 21 means QTYSCANNEDOUT 2 and QTYCOUNTEDOUT 1,
        // the line's in quantities. The number reads uniquely only while QTYCOUNTEDOUT stays below
        // 10.
        assertEquals(21, TestServer.number("select QTYSCANNEDOUT * 10 + QTYCOUNTEDOUT from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 9140001"));
        // printed on the printer the station configures for the client delivery note
        File[] printed = printerDir().listFiles();
        // Exactly one file is expected: the directory was emptied in setup, and the BatchList
        // configuration points at the other printer.
        assertTrue("nothing printed on AU17B-LASER", printed != null && printed.length == 1);
        String request = new String(Files.readAllBytes(printed[0].toPath()), StandardCharsets.UTF_8);
        // The file must name the ClientDeliveryNote report and pass the workstation id as a
        // parameter.
        assertTrue(request, request.contains("report=ClientDeliveryNote.rpt"));
        assertTrue(request, request.contains("{?PARAM_WORKSTATION_ID}=9140001"));
    }

    /** Where the report server stand-in writes the prints of printer AU17B-LASER. */
    private static File printerDir() {
        // Uses the obvatia.report.outputdir system property when it is set, otherwise
        // obvatia-reports under the JVM temp directory; the value is trimmed before use.
        String dir = System.getProperty("obvatia.report.outputdir", new File(System.getProperty("java.io.tmpdir"), "obvatia-reports").getPath());
        // With the default this gives <tmp>/obvatia-reports/print/AU17B-LASER.
        return new File(new File(dir.trim(), "print"), "AU17B-LASER");
    }
}
