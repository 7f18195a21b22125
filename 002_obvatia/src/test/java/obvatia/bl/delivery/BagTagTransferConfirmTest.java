package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a bag tag transfer scanned for a delivery note is confirmed through the delivery manager at
 * a workstation that does not process delivery notes on confirmation.
 */
public class BagTagTransferConfirmTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The workstation processes no delivery notes on print, which is why confirming leaves the
        // note's status alone.
        Session session = AppServer.getInstance().createDummySession(null);
        Workstation ws = new Workstation(9920401L);
        ws.setDelNotePrintAndProcessing(0);
        session.setWorkstation(ws);
        // The nested session makes the manager see this workstation.
        AppServer.startNestedSession(session);
        mgr = Main.getBean(IDeliveryMgr.class);
        // Two notes at status 'PN'/'10'; the tags of note 9920412 must not change.
        for (long pn = 9920411; pn <= 9920412; pn++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, SIGNED, STATUS_ID, TIMESTAMP) "
                    + "values (?, ?, 1, DATE '2026-06-12', 0, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)",
                    pn, pn);
        }
        // bag tag, packing note, status (0 packed, 1 confirmed, 2 sorted)
        Object[][] tags = { { 9920421L, 9920411L, 0 }, { 9920422L, 9920411L, 2 }, { 9920423L, 9920412L, 0 } };
        for (Object[] t : tags) {
            // Each row gives the three insert parameters in order.
            TestServer.update("insert into BAGTAG (BAGTAG_ID, PACKINGNOTE_ID, STATUS) values (?, ?, ?)", t);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static int status(long bagTagID) throws Exception {
        return ((Number) TestServer.query("select STATUS from BAGTAG where BAGTAG_ID = ?", bagTagID)).intValue();
    }

    /**
     * The packed bag tags of the note become confirmed, a sorted one keeps its status, other notes'
     * tags are untouched; the note itself is not processed and no consignment note comes back.
     */
    @Test
    public void packedBagTagsOfTheNoteAreConfirmed() throws Exception {
        BagTagScanInfo info = new BagTagScanInfo();
        info.setPackingNoteID(9920411L);
        // Null: no consignment note comes back.
        assertNull(mgr.confirmBagTagTransfer(info));
        assertEquals(1, status(9920421L));
        assertEquals(2, status(9920422L));
        assertEquals(0, status(9920423L));
        // The note stays at status code 10.
        assertEquals("10", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?",
                9920411L));
    }
}
