package obvatia.bl.contract;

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
 * G20 priority of the customer's own (specific) price list of a price type on a date: lists taken
 * from a general price list do not count; -1 when the customer has no specific list then.
 * Ids 9761301...
 */
public class SpecificPriceListPriorityTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // A null GENERALPRICELIST_ID marks the customer's own list; a filled one is a list taken
        // from a general price list.
        String plc = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, 9761301, ?, ?, ?, ?, ?)";
        // rent (2): specific list priority 3 in 2026, general list priority 1; wash (1): only a general list
        TestServer.update(plc, 9761311L, null, 2, 3, Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"));
        // This general list is in force in 2026 and 2027 with priority 1, and it must never be the
        // answer.
        TestServer.update(plc, 9761312L, 9761391L, 2, 1, Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        TestServer.update(plc, 9761313L, 9761392L, 1, 2, Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The date as the long that getSpecificPriceListPriority takes.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void priorityOfTheSpecificListInForce() throws Exception {
        assertEquals(3, mgr.getSpecificPriceListPriority(9761301L, 2, day("2026-06-15")));
        // 2027 lies after the specific list's DATEINACTIVE of 2026-12-31, so only the general list
        // is in force and the result is -1.
        assertEquals("outside its dates", -1, mgr.getSpecificPriceListPriority(9761301L, 2, day("2027-06-15")));
        assertEquals("only a general list", -1, mgr.getSpecificPriceListPriority(9761301L, 1, day("2026-06-15")));
    }
}
