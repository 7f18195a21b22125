package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.rest.IScanApiMgr;
import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lost-and-found list of the scan REST functions (ScanApiMgr.getLostAndFoundInfo): the pool
 * garments taken as lost that were found again on the day asked for, with their customer, product
 * and loss date; a garment still lost or found on another day is not on it, and a missing day is
 * refused. Items 966xx, codes SCN-L*.
 */
public class LostAndFoundTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session on the server session lets the scan manager run in this thread. It is
        // ended once, in endSession, after all tests.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (96601, 96601, 'Lost test customer', 1, 96601)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (96601, 'SCNLF', 'Y')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (96601, 'SCNXL')");
        for (int i = 1; i <= 3; i++) {
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (9660" + i
                    + ", 'SCN-L00" + i + "', 1, 96601, 96601, 96601, 1)");
        }
        // found today, still lost, found yesterday
        TestServer.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE, RETURNEDDATE) values (96601, 96601, 96601, DATE '2026-05-04', CURRENT_DATE)");
        TestServer.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE) values (96602, 96602, 96601, DATE '2026-05-04')");
        TestServer.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE, RETURNEDDATE) values (96603, 96603, 96601, DATE '2026-05-04', CURRENT_DATE - 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void garmentsFoundOnTheDayAreListed() throws Exception {
        IScanApiMgr mgr = Main.getBean(IScanApiMgr.class);
        // The current time asks for today, the day CURRENT_DATE gave as the returned date of
        // garment 96601. The still-lost row and the row returned yesterday must stay off the list.
        List<LostAndFoundDTO> found = mgr.getLostAndFoundInfo(System.currentTimeMillis());
        LostAndFoundDTO dto = null;
        // The shared database may hold other lost-and-found rows, so only those of customer 96601
        // are counted.
        int ours = 0;
        for (LostAndFoundDTO d : found) {
            if (d.getCustomerID() == 96601) {
                ours++;
                dto = d;
            }
        }
        // The customer has three lost garments, but only the one returned today qualifies.
        assertEquals(1, ours);
        assertEquals(96601, dto.getUniqueItemID());
        assertEquals("SCN-L001", dto.getIdCode());
        assertEquals("Lost test customer", dto.getCustomerName());
        assertEquals("SCNLF", dto.getProductCode());
        assertEquals("SCNXL", dto.getSizeCode());
        // The loss date comes back as a java.sql.Date, so it is compared with one made from the
        // same day.
        assertEquals(java.sql.Date.valueOf("2026-05-04"), dto.getLossDate());

        try {
            // ABSUtil.NULL_DATE_LONG is the missing day the manager must refuse with
            // ServerArchipelException.
            mgr.getLostAndFoundInfo(ABSUtil.NULL_DATE_LONG);
            fail("a missing day is refused");
        } catch (ServerArchipelException expected) {
            // the REST request is answered with a bad request
        }
    }
}
