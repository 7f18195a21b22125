/*
 * Tests that adding, changing and removing a master account's price-list line reaches only the
 * customers that inherit from it. Setup creates three customers under master account 9860701, of
 * which only 9860702 has the inherit flag set, plus two general price lists of type 2. The test
 * passes each change through inheritPriceListMA and reads the lines of customers 9860702 and
 * 9860703 with LINE. Each step builds on the line left by the one before, so the order of the
 * calls matters.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a master account's price list added, changed and removed: the change is passed on to the
 * customers of the master account that inherit its price lists, not to the others. Ids 9860700...
 */
public class InheritMasterAccountPriceListTest {

    /**
     * The type-2 general price list of one customer; the test reads a null result as "no such
     * line".
     */
    private static final String LINE = "select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = 2";
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Each row is a customer id, also used as its number, and its inherit flag; 9860701 is its
        // own master account.
        Object[][] customers = {{9860701L, "N"}, {9860702L, "Y"}, {9860703L, "N"}};
        for (Object[] c : customers) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, INHERITMAPRICELIST) values (?, ?, 'MA price customer', 9860701, ?)",
                    c[0], c[0], c[1]);
        }
        // 9860711 is added first and 9860712 replaces it in the update step; each code is "MA-"
        // plus the id.
        for (long gpl : new long[] {9860711L, 9860712L}) {
            TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE) values (?, 2, ?, 'MA rent', 'Y', 'N', 0)",
                    gpl, "MA-" + gpl);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds an unsaved type-2, priority-1 line of master account 9860701 from 2026-01-01 to the
     * given end; it serves as the old or the new line.
     */
    private static PriceListPerCustomer maLine(long generalPriceListID, String end) {
        PriceListPerCustomer plc = new PriceListPerCustomer();
        plc.setCustomer(new Customer(9860701L));
        plc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
        plc.setPriceType(2);
        plc.setPriority(1);
        plc.setDateActive(Date.valueOf("2026-01-01"));
        plc.setDateInactive(Date.valueOf(end));
        return plc;
    }

    /**
     * The three flags pick the kind of change; the call runs inside TestServer.inTransaction, and
     * the block returns null because nothing reads its result.
     */
    private static void inherit(boolean add, boolean update, boolean delete, PriceListPerCustomer old, PriceListPerCustomer plc) throws Exception {
        TestServer.inTransaction(() -> {
            mgr.inheritPriceListMA(new CallbackObject("G20-ma"), add, update, delete, old, plc);
            return null;
        });
    }

    @Test
    public void changesReachOnlyTheInheritingCustomers() throws Exception {
        PriceListPerCustomer first = maLine(9860711L, "2099-12-31");
        inherit(true, false, false, null, first);
        assertEquals(9860711L, ((Number) TestServer.query(LINE, 9860702L)).longValue());
        assertNull(TestServer.query(LINE, 9860703L));
        // adding it again gives no second line
        inherit(true, false, false, null, first);
        // Counts every line of customer 9860702, not only type 2, so the repeated add must leave
        // exactly one line.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = 9860702")).longValue());

        PriceListPerCustomer changed = maLine(9860712L, "2027-12-31");
        // The first line goes in as old and the changed one as new; afterwards the inheriting
        // customer's line carries list 9860712 and end date 2027-12-31.
        inherit(false, true, false, first, changed);
        assertEquals(9860712L, ((Number) TestServer.query(LINE, 9860702L)).longValue());
        assertEquals(Date.valueOf("2027-12-31"), TestServer.query("select DATEINACTIVE from PRICELISTPERCUSTOMER where CUSTOMER_ID = 9860702"));

        // Delete passes only the changed line; afterwards customer 9860702 has no type-2 line
        // left.
        inherit(false, false, true, null, changed);
        assertNull(TestServer.query(LINE, 9860702L));
    }
}
