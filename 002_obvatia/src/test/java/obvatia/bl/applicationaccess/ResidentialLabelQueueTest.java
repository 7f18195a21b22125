/*
 * Queues a name label for a resident's item through ApplicationAccessService and reads the queued
 * row back column by column. The class setup opens a nested session on a dummy session for plant 1
 * and business unit 1. It then inserts the rows the label draws on: a customer with residential
 * settings, a client placed as a resident in a room of a department and distribution point, and a
 * label print engine, printer and layout. The test runs the service call inside
 * TestServer.inTransaction, checks the stored PRINTQUEUERESIDENTIALITEM columns, and then checks
 * that a null item yields no record.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: a name label of a resident's item is queued for a print-file printer (the client, the
 * station, the quantity, the client delivery note and the patching are kept, the entry stays
 * unprocessed and carries its line to print). Without the billing module (FAKT, not licensed on the
 * test server) a label is never chargeable. No item queues nothing. Ids 9780021...
 */
public class ResidentialLabelQueueTest {

    /**
     * All four ids are the same number, so each foreign key in the setup rows (customer,
     * department, distribution point, room, engine, printer) reuses it.
     */
    private static final long CUSTOMER = 9780021L;
    private static final long CLIENT = 9780021L;
    private static final long PRINTER = 9780021L;
    private static final long LAYOUT = 9780021L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        // The business unit gets plant 1 as well, matching the plant of the dummy session.
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        service = Main.getBean(ApplicationAccessService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Acc13 home', 1, ?)",
                CUSTOMER, CUSTOMER, CUSTOMER);
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, 1, CURRENT_TIMESTAMP)", CUSTOMER);
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 'Acc13 Jan', 'Acc13 Jan', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", CLIENT, CUSTOMER, CLIENT);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Acc13 ward', 'Y')", CUSTOMER, CUSTOMER);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Acc13 point', 'Y')",
                CUSTOMER, CUSTOMER);
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'A13', 'Y')",
                CUSTOMER, CUSTOMER, CUSTOMER);
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'Acc13 Jan', ?, 'Y', 1, CURRENT_TIMESTAMP)", CLIENT, CUSTOMER);
        TestServer.update("insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, 'Acc13 engine', 1, CURRENT_TIMESTAMP)", PRINTER);
        // The printer belongs to plant 1, is active and has GENERATEPRINTFILE set, which makes it
        // the print-file printer the class comment speaks of.
        TestServer.update("insert into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, LABELPRINTENGINE_ID, CODE, DESCRIPTION, PRINTDIRECTORY, DEFAULTLABELPRINTER, ACTIVE, "
                + "GENERATEPRINTFILE, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, ?, 'ACC13PRN', 'Acc13 printer', '.', 'N', 'Y', '1', 1, CURRENT_TIMESTAMP)", PRINTER, PRINTER);
        TestServer.update("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION) values (?, 'ACC13LAY', 'Acc13 layout')", LAYOUT);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Only the queued rows are removed, selected by client id, before the nested session ends.
        TestServer.update("delete from PRINTQUEUERESIDENTIALITEM where CLIENT_ID = ?", CLIENT);
        AppServer.endNestedSession();
    }

    private static Object column(String column, long id) throws Exception {
        // Reads one column of one queued row; the column name is pasted into the SQL, so callers
        // pass fixed column names.
        return TestServer.query("select " + column + " from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ?", id);
    }

    @Test
    public void labelOfAResidentsItemIsQueuedWithItsLineToPrintAndIsNotChargeableWithoutBilling() throws Exception {
        UniqueResidentialItem item = new UniqueResidentialItem(9780021L);
        item.setClient(new Client(CLIENT));
        // The three flags go in as false, true, true; below, PATCHING reads 1 and PREPRINTED reads
        // N, and the quantity 2, delivery note 9780022 and station WS13 must come back as passed.
        PrintQueueResidentialItem queued = TestServer.inTransaction(
                () -> service.createResidentialPrinterQueueRecord(item, PRINTER, LAYOUT, 9780022L, 2, false, true, true, "WS13"));

        long id = queued.getID();
        // Numeric columns come back as some Number subtype, so each one is narrowed with longValue
        // or intValue before comparing.
        assertEquals(CLIENT, ((Number) column("CLIENT_ID", id)).longValue());
        assertEquals(9780021L, ((Number) column("UNIQUERESIDENTIALITEM_ID", id)).longValue());
        assertEquals(2, ((Number) column("QUANTITY", id)).intValue());
        assertEquals(9780022L, ((Number) column("CLIENTDELIVERYNOTE_ID", id)).longValue());
        assertEquals(1, ((Number) column("PATCHING", id)).intValue());
        assertEquals("WS13", column("STATIONNUMBER", id));
        assertEquals("N", column("CHARGEABLE", id));
        assertEquals("N", column("PREPRINTED", id));
        assertEquals("N", column("PROCESSED", id));
        assertEquals(PRINTER, ((Number) column("LABELPRINTER_ID", id)).longValue());
        // The line to print is checked on the returned object, not in the table.
        assertNotNull(queued.getStringBufferToPrint());

        // A null item makes the same call return null, inside its own transaction.
        assertNull(TestServer.inTransaction(() -> service.createResidentialPrinterQueueRecord(null, PRINTER, LAYOUT, 0L, 1, false, false, false, "WS13")));
    }
}
