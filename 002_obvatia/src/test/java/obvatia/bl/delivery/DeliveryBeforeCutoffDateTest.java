package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 processing delivery notes against the invoicing cut-off: the oldest cut-off date of a note
 * is the earliest cut-off date of the customer's activities its articles belong to (through their
 * product group); activities of articles not on the note and other customers' activities do not
 * count. Ids 973005x.
 */
public class DeliveryBeforeCutoffDateTest {

    /**
     * The customer and the note share one id. They live in different tables, so the ids do not
     * clash.
     */
    private static final long CUSTOMER = 9730051;
    private static final long NOTE = 9730051;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // activities 9730051 (rent) and 9730052 (wash) of the articles on the note, 9730053 of an article not on it
        for (long i = 1; i <= 3; i++) {
            // Group i points to activity i and product i to group i, so product 9730051 leads to
            // activity 9730051, and so on.
            TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, ?, ?)", 9730050 + i, "CO" + i, 9730050 + i);
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PRODUCTGROUP_ID) values (?, ?, 'Cut-off article', ?)",
                    9730050 + i, "CO" + i, 9730050 + i);
        }
        // The note's articles lead to 2026-03-31 and 2026-02-28. The older 2026-01-31 (article not
        // on the note) and 2025-12-31 (other customer) must both be ignored.
        activity(CUSTOMER, 9730051, "2026-03-31");
        activity(CUSTOMER, 9730052, "2026-02-28");
        activity(CUSTOMER, 9730053, "2026-01-31");
        activity(CUSTOMER + 1, 9730052, "2025-12-31");
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE) values (?, ?, ?, DATE '2026-02-20')",
                NOTE, NOTE * 10, CUSTOMER);
        // Only products 9730051 and 9730052 go on the note; 9730053 stays off it.
        for (long i = 1; i <= 2; i++) {
            TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) "
                    + "values (?, ?, ?, 4, 4)", 9730050 + i, NOTE, 9730050 + i);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void activity(long customerID, long activityID, String cutoffDate) throws Exception {
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, CUTOFFDATE) values (?, ?, ?)", customerID, activityID,
                Date.valueOf(cutoffDate));
    }

    @Test
    public void oldestCutoffDateIsThatOfTheActivitiesOfTheArticlesOnTheNote() throws Exception {
        // This is the earlier of 2026-03-31 and 2026-02-28. Counting either excluded activity
        // would return 2026-01-31 or 2025-12-31 instead.
        assertEquals(Date.valueOf("2026-02-28"), ABSUtil.fromLongToDate(mgr.getOldestCutoffDate(NOTE)));
    }
}
