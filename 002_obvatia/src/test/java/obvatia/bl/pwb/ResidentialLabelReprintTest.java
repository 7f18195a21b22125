/*
 * startServer builds a dummy session for plant 1 and business unit 1 and nests it. It then inserts
 * one chain of rows keyed mostly by ID: a customer whose residential settings name a code label
 * layout, a resident client in a ward room, the item, a print engine linked to that layout for
 * plant 1, and an active printer on that engine. Two workstations are added, and only the first is
 * tied to the printer. reprint() sends one item to reprintLabels for a given workstation in a
 * transaction, and the tests check the queued row or the exception raised.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.InvalidWorkstationPrintLabelException;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: reprinting the code labels of residential items (PwbService.reprintLabels) without a
 * layout given: each item is printed with the code label layout of its customer on the printer of
 * the workstation that has an engine for that layout (ScanService.getConfiguredLabelPrinter); a
 * workstation without such a printer is refused. Ids 98802xx.
 */
public class ResidentialLabelReprintTest {

    /**
     * Used as the key for most inserted rows, so one expected value covers both the layout and the
     * printer in the queue assertion.
     */
    private static final long ID = 9880201L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The session gets plant 1 both directly and through its business unit, the same plant as
        // the layout engine, printer and workstation rows.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'G14 label home', 1, ?)", ID, ID, ID);
        TestServer.update("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION) values (?, 'G14LAY', 'G14 code label')", ID);
        // CODELABELLAYOUT_ID is the layout the reprint is expected to use, since the call gives
        // none itself.
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, CODELABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, ?, 1, CURRENT_TIMESTAMP)",
                ID, ID);
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 'G14 Jan', 'G14 Jan', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'G14 ward', 'Y')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'G14 point', 'Y')",
                ID, ID);
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'G14', 'Y')", ID, ID, ID);
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'G14 Jan', ?, 'Y', 1, CURRENT_TIMESTAMP)", ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (?, 'G14LSHIRT', 1)", ID);
        // The item has no status or stay columns set; only its primary id, client, business unit
        // and product matter here.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'G14L9880201', ?, 1, 0, 1, CURRENT_TIMESTAMP)", ID, ID);
        TestServer.update("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID) values (?, ?)", ID, ID);
        TestServer.update("insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, 'G14 engine', 1, CURRENT_TIMESTAMP)", ID);
        // Layout to engine for plant 1; the printer below sits on the same engine, which completes
        // the path from the customer's layout to a printer.
        TestServer.update("insert into LABELLAYOUTENGINE (LABELLAYOUTENGINE_ID, LABELLAYOUT_ID, PLANT_ID, LABELPRINTENGINE_ID) values (?, ?, 1, ?)", ID, ID, ID);
        TestServer.update("insert into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, LABELPRINTENGINE_ID, CODE, DESCRIPTION, PRINTDIRECTORY, DEFAULTLABELPRINTER, ACTIVE, "
                + "GENERATEPRINTFILE, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, ?, 'G14PRN', 'G14 printer', '.', 'N', 'Y', '1', 1, CURRENT_TIMESTAMP)", ID, ID);
        // station 1 has the printer, station 2 none
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9880201, 'G14-WS1', 'G14 station 1', 1, 1, 'Y', 1, CURRENT_TIMESTAMP), (9880202, 'G14-WS2', 'G14 station 2', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // Only workstation 9880201 is linked to the printer, with priority 1; 9880202 has no link,
        // which the refusal test relies on.
        TestServer.update("insert into WORKSTATIONPRINTER (WORKSTATIONPRINTER_ID, WORKSTATION_ID, LABELPRINTER_ID, PRIORITY) values (9880201, 9880201, ?, 1)", ID);
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.endNestedSession();
    }

    /**
     * The item is built from its id and primary id only, not loaded from the database, and sent in
     * a raw list with two zero longs; the list reprintLabels returns is handed back to the test.
     */
    private static ArrayList reprint(long workstationID) throws Exception {
        UniqueResidentialItem item = new UniqueResidentialItem(ID);
        item.setPrimaryid("G14L9880201");
        ArrayList items = new ArrayList();
        items.add(item);
        return TestServer.inTransaction(() -> Main.getBean(PwbService.class).reprintLabels(items, workstationID, 0L, 0L));
    }

    @Test
    public void labelIsQueuedWithTheCustomersLayoutOnTheStationsPrinter() throws Exception {
        // One item sent, one entry returned, and the queue row must hold layout ID and printer ID,
        // which read "9880201 9880201".
        assertEquals(1, reprint(9880201L).size());
        assertEquals(ID + " " + ID, TestServer.query("select LABELLAYOUT_ID || ' ' || LABELPRINTER_ID from PRINTQUEUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", ID));
    }

    @Test
    public void stationWithoutAPrinterForTheLayoutIsRefused() throws Exception {
        // The reprint must throw; reaching fail means it returned normally.
        try {
            reprint(9880202L);
            fail("a station without a printer for the layout must be refused");
        } catch (ServerArchipelException expected) {
            // Compares exact classes rather than using instanceof, so a subclass of
            // InvalidWorkstationPrintLabelException would not pass.
            assertEquals(InvalidWorkstationPrintLabelException.class, expected.getClass());
        }
    }
}
