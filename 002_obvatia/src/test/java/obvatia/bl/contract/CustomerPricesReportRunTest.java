package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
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
 * G20 the customer prices report through the contract manager: the run writes one report row per
 * product line valid at the report date of the customers in the number range, committed for the
 * report server. Customers 99603xx (numbers 99603010...), product lines 99603xx.
 */
public class CustomerPricesReportRunTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        String customer = "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?)";
        TestServer.update(customer, 9960301L, 99603010L, "Report customer 1");
        TestServer.update(customer, 9960302L, 99603020L, "Report customer 2");
        // Numbers 99603010 and 99603020 are the bounds of the runs below, and both are included;
        // 99603030 lies past the upper bound.
        TestServer.update(customer, 9960303L, 99603030L, "Outside the range");
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, ?, 9960390, 1, 1, ?, ?)";
        // customer 1: a running line and one ended before the report date
        TestServer.update(line, 9960311L, 9960301L, Date.valueOf("2026-01-01"), null);
        TestServer.update(line, 9960312L, 9960301L, Date.valueOf("2025-01-01"), Date.valueOf("2025-12-31"));
        // customer 2: a line ending after the report date and one starting after it
        TestServer.update(line, 9960321L, 9960302L, Date.valueOf("2026-01-01"), Date.valueOf("2026-09-30"));
        TestServer.update(line, 9960322L, 9960302L, Date.valueOf("2026-07-01"), null);
        // customer 3 lies outside the number range
        TestServer.update(line, 9960331L, 9960303L, Date.valueOf("2026-01-01"), null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void reportRowsAreTheLinesValidAtTheDateOfTheCustomersInTheRange() throws Exception {
        // At this report date 9960311 runs, 9960312 has ended, 9960321 ends later and 9960322
        // starts later, giving two rows.
        long run = mgr.createReportParamsForCustomerPrices(null, ABSUtil.fromDateToLong(Date.valueOf("2026-06-15")), 99603010L, 99603020L, 0L);
        assertTrue(run > 0);
        // All rows of a run share the returned id as REPORTPARAMS_ID, which is how they are
        // counted per run.
        assertEquals(2L, ((Number) TestServer.query("select count(*) from REPORTPARAMS where REPORTPARAMS_ID = ?", run)).longValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from REPORTPARAMS where REPORTPARAMS_ID = ? and PRODUCTLISTPERCUSTOMER_ID = 9960311", run)).longValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from REPORTPARAMS where REPORTPARAMS_ID = ? and PRODUCTLISTPERCUSTOMER_ID = 9960321", run)).longValue());

        // a later run has its own id and sees the line that started in the meantime
        long later = mgr.createReportParamsForCustomerPrices(null, ABSUtil.fromDateToLong(Date.valueOf("2026-08-01")), 99603010L, 99603020L, 0L);
        // A new id keeps the two runs' rows apart. At the later date 9960322 has started, giving
        // three rows.
        assertTrue(later != run);
        assertEquals(3L, ((Number) TestServer.query("select count(*) from REPORTPARAMS where REPORTPARAMS_ID = ?", later)).longValue());
    }
}
