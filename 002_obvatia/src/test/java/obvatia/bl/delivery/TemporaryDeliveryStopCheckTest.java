/*
 * Checks through the delivery manager whether a temporary delivery stop holds back one article at
 * one distribution point on a given date. The setup gives each of two articles its own chain of
 * rows: a customer product list row, a row for the distribution point, and a standard delivery
 * line. One article's line gets a stop with start and end dates, and the other's gets a stop by
 * week numbers. Every test goes through stopped, which changes only the date, the point or the
 * article.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 check whether a temporary delivery stop holds back the delivery of an article at a
 * distribution point on a date (packing note generation moves such variations to the next
 * delivery day): the stops of the article's standard delivery lines there, by dates or by weeks.
 * Ids 9720101...
 */
public class TemporaryDeliveryStopCheckTest {

    /**
     * Every product list row belongs to these two ids, so POINT + 1 stands for a distribution
     * point with no rows at all.
     */
    private static final long CUSTOMER = 9720150L;
    private static final long POINT = 9720151L;

    /**
     * Set once in startServer, after the server and nested session are up, and shared by every
     * test.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // article 9720161 stopped from 1 to 15 November, article 9720162 in weeks 50 and 51
        for (int i = 1; i <= 2; i++) {
            long product = 9720160L + i;
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (?, ?, ?, 9720171, 9720172)", 9720100L + i, CUSTOMER, product);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, 9720171, 9720172)", 9720110L + i, 9720100L + i, POINT, product);
            // The line is active from 1 January 2026, which is earlier than any date the tests
            // check.
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values (?, ?, ?)",
                    9720120L + i, 9720110L + i, Date.valueOf("2026-01-01"));
        }
        TestServer.update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, "
                + "TEMPORARYSTOPSTARTYEAR, STARTDATE, ENDDATE) values (9720131, 9720121, 0, 0, 0, ?, ?)", Date.valueOf("2026-11-01"), Date.valueOf("2026-11-15"));
        TestServer.update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK, "
                + "TEMPORARYSTOPSTARTYEAR) values (9720132, 9720122, 50, 51, 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The date is converted with ABSUtil.fromDateToLong. Size and finishing method stay fixed to
     * the setup ids.
     */
    private static boolean stopped(String date, long point, long product) throws Exception {
        return mgr.existsTemporaryDeliveryStop(ABSUtil.fromDateToLong(Date.valueOf(date)), CUSTOMER, point, product, 9720171L, 9720172L);
    }

    @Test
    public void datedStopHoldsBackTheArticleOnlyInItsPeriodAndAtItsPoint() throws Exception {
        assertTrue(stopped("2026-11-10", POINT, 9720161L));
        // This date comes after the stop's end date of 15 November.
        assertFalse(stopped("2026-11-20", POINT, 9720161L));
        assertFalse(stopped("2026-11-10", POINT + 1, 9720161L));
        // This article's line has only the week stop, and 10 November is not in weeks 50 or 51.
        assertFalse(stopped("2026-11-10", POINT, 9720162L));
    }

    @Test
    public void weekStopHoldsBackTheArticleInItsWeeks() throws Exception {
        // 16 December 2026 lies in week 51, 30 December in week 53
        assertTrue(stopped("2026-12-16", POINT, 9720162L));
        assertFalse(stopped("2026-12-30", POINT, 9720162L));
    }
}
