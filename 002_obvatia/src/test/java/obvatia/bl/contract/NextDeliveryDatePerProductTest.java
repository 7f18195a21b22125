package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the next delivery date from today of a customer delivered on Mondays (one scheme) and
 * Thursdays (another), through the contract manager: per product line only the scheme of the
 * product's delivery days counts. Ids 8700081...
 */
public class NextDeliveryDatePerProductTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID) "
                + "values (8700081, 8700081, 'Per product customer', 8700081, 8700081, 1)");
        String scheme = "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (?, ?, 1, 1)";
        String day = "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (8700081, ?, ?, 'Y')";
        TestServer.update(scheme, 8700081, "N87MON");
        TestServer.update(scheme, 8700082, "N87THU");
        // DAY_ID counts Monday as 1 and Thursday as 4, unlike Calendar, where MONDAY is 2 and
        // THURSDAY is 5.
        TestServer.update(day, 1, 8700081);
        TestServer.update(day, 4, 8700082);
        // the product line is delivered with the Thursday scheme
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (8700081, 8700081, 8700081, 8700081, 8700081, DATE '2020-01-01')");
        // Ties the product line to the Thursday scheme only.
        TestServer.update("insert into PRODUCTDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID) values (8700081, 8700082, 4)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The first date from today (included) on the Java weekday. */
    private static long next(int javaDay) {
        java.util.Date today = new java.util.Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Days until the weekday, with today counting as 0. For example, from a Friday (6) to
        // Monday (2): (2 - 6 + 7) % 7 = 3.
        return ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(today, (javaDay - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7));
    }

    @Test
    public void perProductOnlyTheProductsSchemeCounts() throws Exception {
        long monday = next(Calendar.MONDAY);
        long thursday = next(Calendar.THURSDAY);
        // With the fifth argument true, only the product's Thursday scheme counts. With it false,
        // the earlier of the two schemes wins.
        assertEquals(thursday, mgr.getNextDeliveryDatePerSDL(8700081L, -1L, 0, false, true, 8700081L, 8700081L, 8700081L, false));
        assertEquals(Math.min(monday, thursday), mgr.getNextDeliveryDatePerSDL(8700081L, -1L, 0, false, false, 8700081L, 8700081L, 8700081L, false));
    }
}
