package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: before a weighing category of a customer is stored for a period, the screen asks the
 * contract manager whether the period is free: another row of the same customer and category
 * whose period touches it makes it taken; the row itself and other categories do not. Ids
 * 8700091...
 */
public class WeighingCategoryLifespanTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // category 8700091 of customer 8700091 from January to June 2026
        TestServer.update("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (8700091, 8700091, 8700091, DATE '2026-01-01', DATE '2026-06-30')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Checks customer 8700091 and the given category. The fields and values lists pair up by
     * position. An id of -1 stands for a row not yet stored.
     */
    private static boolean free(long id, String start, String end, long category) throws Exception {
        ArrayList<String> fields = new ArrayList<String>(Arrays.asList("CUSTOMER_ID", "WEIGHINGCATEGORY_ID"));
        ArrayList<Long> values = new ArrayList<Long>(Arrays.asList(8700091L, category));
        return mgr.checkLifeSpanWeighingCategoryPerCustomer(id, ABSUtil.fromDateToLong(Date.valueOf(start)),
                ABSUtil.fromDateToLong(Date.valueOf(end)), fields, values);
    }

    @Test
    public void periodIsFreeOnlyWithoutAnotherRowOfTheCategoryInIt() throws Exception {
        assertFalse(free(-1L, "2026-06-01", "2026-12-31", 8700091L));
        // A period ending on 2026-01-01, the row's first day, is taken, so touching by a single
        // day counts.
        assertFalse(free(-1L, "2025-07-01", "2026-01-01", 8700091L));
        assertFalse(free(-1L, "2026-02-01", "2026-03-31", 8700091L));
        // Starts the day after the row's 2026-06-30 end, so the period is free.
        assertTrue(free(-1L, "2026-07-01", "2026-12-31", 8700091L));
        // the row itself, and the same period for another category
        assertTrue(free(8700091L, "2026-02-01", "2026-08-31", 8700091L));
        assertTrue(free(-1L, "2026-02-01", "2026-08-31", 8700092L));
    }
}
