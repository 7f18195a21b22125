package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTONumber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: an outscanned garment taken off a delivery note again through the delivery manager, as the
 * outscan screen's undo calls it, in the server session; ids 84008xx.
 */
public class UndoOutscanTest {

    /**
     * ID is at once the customer, article, note, line, first garment and that garment's outscan.
     */
    private static final long ID = 8400801;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Outscan customer', ?)", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'UO1', 'Outscan jacket')", ID);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, "
                + "DATE '2026-11-20', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)", ID, ID, ID);
        // Three are delivered while only two outscans exist. The undo is expected to lower the
        // amount by one, to 2, not to recount the scans.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) "
                + "values (?, ?, ?, 3, 3, CURRENT_TIMESTAMP)", ID, ID, ID);
        // the outscans of two garments on the note
        for (long garment = ID; garment <= ID + 1; garment++) {
            // The outscan id equals the garment id, so outscan ID belongs to garment ID and
            // outscan ID + 1 to garment ID + 1.
            TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID, "
                    + "TOTALNUMBEROFPIECES, SCANTIMESTAMP, TIMESTAMP) values (?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", garment, ID, ID, garment, ID);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    /**
     * The job: the garment's outscan is removed from the note and the line's delivered quantity
     * drops by one; the other garment's outscan stays.
     */
    @Test
    public void undoneOutscanLowersTheLine() throws Exception {
        mgr.undoOutscan(new DTONumber(ID, ID), Long.valueOf(ID), ID, false);
        assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID));
        assertEquals(0, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = ?", ID));
        // The second garment's outscan must stay on the same note.
        assertEquals(1, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = ? and PACKINGNOTE_ID = ?", ID + 1, ID));
    }
}
