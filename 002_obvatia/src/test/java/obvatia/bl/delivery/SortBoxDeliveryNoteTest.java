/*
 * Seeds a customer with a department, delivery and distribution point, product, size, route, an
 * existing note and four delivery scans. It then checks that generateDeliveryNoteCGP turns only
 * the open scans of one batch into a new note tied to the sort box workstation. Setup puts a plant
 * 1 workstation on the shared server session. Teardown restores the previous workstation and
 * clears the business unit only when setup set it, then ends the nested session. A second test
 * stores a sort box through its delegate and looks it up by bag type, free volume and extra bags.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.scan.IPDCGPSortBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the delivery note of a garment sort box (CGP) made from the delivery scans of its batch
 * through the delivery manager, at the sort box's workstation; ids 90901xx.
 */
public class SortBoxDeliveryNoteTest {

    /**
     * One id reused for the customer, department, points, product, size, route and workstation, so
     * every link in the scans below points at the same value.
     */
    private static final long ID = 9090160L;

    private static IDeliveryMgr mgr;
    /**
     * The server session's workstation before setup, put back in endSession.
     */
    private static Workstation previous;
    /**
     * True when serverSessionBusinessUnit set a unit, so teardown resets only what setup changed.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // the sort box workstation, of plant 1
        Session session = AppServer.getInstance().getServerSession();
        previous = session.getWorkstation();
        // Workstation with a plant department of the same id, set on the server session so the
        // generated note can record it.
        Workstation workstation = new Workstation(ID);
        workstation.setPlant(new Plant(1L));
        workstation.setPlantDepartment(new PlantDepartment(ID));
        session.setWorkstation(workstation);

        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'AU10 sort box', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'AU10 ward')", ID, ID);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, 'AU10SB', 'AU10 dock')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'AU10 point', ?, 'Y')", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'AU10SB', 'AU10 coat')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AUSB')", ID);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (?, 909160, 'AU10 sort box route')", ID);
        // The existing note 9090169 that scan 9090163 already carries.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, TIMESTAMP) values (9090169, 9090169, ?, "
                + "DATE '2026-10-05', CURRENT_TIMESTAMP)", ID);
        // scan, batch number, note: two open scans of the batch, one already on a note, one of another batch
        Object[][] scans = { { 9090161L, "9090165", null }, { 9090162L, "9090165", null }, { 9090163L, "9090165", 9090169L },
                { 9090164L, "9090166", null } };
        // Every scan has one piece and links all to ID; only the batch number and the note differ,
        // as listed above.
        for (Object[] s : scans) {
            TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
                    + "DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, BATCHNUMBER, PACKINGNOTE_ID, PLANNEDDELIVERYDATE, "
                    + "SCANTIMESTAMP, TIMESTAMP) values (?, 1, ?, ?, ?, ?, ?, ?, 1, ?, ?, DATE '2026-10-05', TIMESTAMP '2026-10-04 10:00:00', "
                    + "CURRENT_TIMESTAMP)", s[0], ID, ID, ID, ID, ID, ID, s[1], s[2]);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.getInstance().getServerSession().setWorkstation(previous);
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * The open scans of the batch go on one processed note (origin 2) of the sort box's workstation;
     * the scan already on a note and the scan of another batch are left as they are.
     */
    @Test
    public void openScansOfTheBatchBecomeAProcessedNote() throws Exception {
        CGPSortBox box = new CGPSortBox();
        box.setCustomer(new Customer(ID));
        box.setCustomerNumber((int) ID);
        box.setRoute(new Route(ID));
        box.setDeliveryDate(Date.valueOf("2026-10-05"));
        // Batch 9090165 holds scans 9090161 to 9090163, of which only the first two have no note
        // yet.
        ArrayList notes = mgr.generateDeliveryNoteCGP(box, 9090165L, false);

        // Both open scans go onto one note, not one note each.
        assertEquals(1, notes.size());
        long note = ((PackingNote) notes.get(0)).getID();
        assertEquals(note, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090161"));
        assertEquals(note, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090162"));
        // The scan already on a note keeps its note.
        assertEquals(9090169, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090163"));
        // The scan of batch 9090166 still has no note.
        assertEquals(0, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 9090164 and PACKINGNOTE_ID is not null"));
        assertEquals(2, number("select ORIGIN from PACKINGNOTE where PACKINGNOTE_ID = ?", note));
        assertEquals(ID, number("select CGPWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", note));
        // The status is checked by its code through a join on STATUS.
        assertEquals("30", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note));
    }

    /** A sort box made through its delegate is found by its customer, bag type and free volume, and by its extra bags. */
    @Test
    public void newSortBoxIsFoundByBagTypeAndVolume() throws Exception {
        IPDCGPSortBox pd = Main.getBean(IPDCGPSortBox.class);
        CGPSortBox box = new CGPSortBox();
        box.setCustomer(new Customer(ID));
        box.setBoxNumber(909167);
        box.setBagTypeDesc("AU10 bag");
        box.setVolumeLiters(40f);
        box.setExtraBags(1);
        // Each delegate call runs in its own transaction through TestServer.inTransaction.
        TestServer.inTransaction(() -> pd.create(box));
        // The box holds 40 liters, so a request of 30 fits, and 909167 must be the lowest fitting
        // number of the customer's boxes of that bag type.
        assertEquals(909167, (int) TestServer.inTransaction(() -> pd.getMinBoxNumberWhereThisFits(ID, "AU10 bag", 30f)));
        // The box with 1 extra bag must be the one with the fewest for this customer and bag type.
        assertEquals(909167, (int) TestServer.inTransaction(() -> pd.getBoxNumberWithFewestExtraBags(ID, "AU10 bag")));
    }
}
