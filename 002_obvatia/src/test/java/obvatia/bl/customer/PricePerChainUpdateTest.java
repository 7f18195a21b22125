/*
 * Setup builds two chains, each with its own general price list under index code AU7OLD, a
 * fixed-amount special charge and one price of 20. Each test calls updatePricePerChain in a
 * transaction with a list of price kinds holding one GeneralPriceList of price type 20, a
 * chain-code range covering a single chain, 10 percent, a start date and the new index code
 * AU7NEW. The first test checks that chain 1's list gains a price row of 22.00 and the new code,
 * while chain 2's list keeps its single row and old code. The second adds a customer of a third
 * chain with a locked customer price list and checks that the list takes the new code.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.query;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: price update per chain (PriceUpdates.updatePricePerChain) of the special charge prices (list
 * type 20): the general price list of the chain gets a new price from the start date with the
 * percentage applied and the new price index code; the list of another chain is not touched. Ids 90600xx.
 */
public class PricePerChainUpdateTest {

    /**
     * Holds what serverSessionBusinessUnit returned; teardown clears the session's business unit
     * only when this is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9060041, 'A7C', 2)");
        for (long i = 9060041; i <= 9060042; i++) {
            // Chain, list and charge codes end in i - 9060040, so chain 9060041 is AU7CH1 and
            // chain 9060042 is AU7CH2.
            update("insert into CHAIN (CHAIN_ID, CODE, NAME) values (?, ?, 'AU7 chain')", i, "AU7CH" + (i - 9060040));
            // Each list carries its own CHAIN_ID, which is what ties it to one chain of the
            // update's range.
            update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, CURRENCY_ID, USAGE, CHAIN_ID, PRICEINDEXCODE) "
                    + "values (?, 10, ?, 'Chain special charges', 'Y', 'Y', 9060041, 0, ?, 'AU7OLD')", i, "AU7GPL" + (i - 9060040), i);
            update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (?, ?, 'Y')", i, "AU7SC" + (i - 9060040));
            // One price of 20 per list from the start of the year, with the same id as its list
            // and charge.
            update("insert into GENERALSPECIALCHARGEPRICE (GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, PRICE, STARTDATE, PRIORITY) "
                    + "values (?, ?, ?, 20, DATE '2026-01-01', 0)", i, i, i);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears only a business unit this class set, then closes the nested session opened in
        // setup.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void listOfTheChainGetsTheNewPriceAndIndexCode() throws Exception {
        // The kinds list selects what is updated; price type 20 marks the special charge prices.
        GeneralPriceList specialCharges = new GeneralPriceList();
        specialCharges.setPriceType(20);
        specialCharges.setCode("SC");
        ArrayList<GeneralPriceList> types = new ArrayList<GeneralPriceList>();
        types.add(specialCharges);
        TestServer.inTransaction(() -> {
            // Among the arguments are the one-chain range AU7CH1 to AU7CH1, the percentage 10, the
            // start date and the new index code AU7NEW.
            Main.getBean(PriceUpdates.class).updatePricePerChain(new ProxyCallbackProgressListener(), 0, 0, 1L, true, false, "AU7CH1", "AU7CH1", 0,
                    true, 0, 0, types, null, true, null, true, 10, Date.valueOf("2026-07-01"), "AU7NEW", null, null, false, false, true);
            return null;
        });
        // Compared as PRICE * 100 so the check is an integer: 20 × 1.10 = 22.00, stored as 2200.
        assertEquals(2200, number("select PRICE * 100 from GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = 9060041 and STARTDATE = DATE '2026-07-01'"));
        assertEquals("AU7NEW", query("select PRICEINDEXCODE from GENERALPRICELIST where GENERALPRICELIST_ID = 9060041"));
        // Chain 2's list still has only its seeded row, so nothing outside the range gained a
        // price.
        assertEquals(1, number("select count(*) from GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = 9060042"));
        assertEquals("AU7OLD", query("select PRICEINDEXCODE from GENERALPRICELIST where GENERALPRICELIST_ID = 9060042"));
    }

    /** A customer of a third chain with a special charge price list locked until a date: its list takes the new index code. */
    @Test
    public void customerListOfTheChainGetsTheNewIndexCode() throws Exception {
        // The third chain has no general price list of its own; its customer's price list points
        // at chain 1's list 9060041.
        update("insert into CHAIN (CHAIN_ID, CODE, NAME) values (9060043, 'AU7CH3', 'AU7 chain')");
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CHAIN_ID, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) "
                + "values (9060043, 9060043, 'AU7 customer', 'Y', 9060043, 9060041, 1, 9060043)");
        // The customer price list has a lock date earlier than the update's start date and the old
        // index code.
        update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRICEINDEXCODE, PRICEUPDATELOCKDATE) "
                + "values (9060043, 9060043, 9060041, 10, 'AU7OLD', DATE '2026-03-31')");
        GeneralPriceList specialCharges = new GeneralPriceList();
        specialCharges.setPriceType(20);
        ArrayList<GeneralPriceList> types = new ArrayList<GeneralPriceList>();
        types.add(specialCharges);
        TestServer.inTransaction(() -> {
            // Same arguments as the first test except the chain range, which now covers only
            // AU7CH3.
            Main.getBean(PriceUpdates.class).updatePricePerChain(new ProxyCallbackProgressListener(), 0, 0, 1L, true, false, "AU7CH3", "AU7CH3", 0,
                    true, 0, 0, types, null, true, null, true, 10, Date.valueOf("2026-07-01"), "AU7NEW", null, null, false, false, true);
            return null;
        });
        // The customer list gets the new code even though its general list belongs to another
        // chain.
        assertEquals("AU7NEW", query("select PRICEINDEXCODE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 9060043"));
    }
}
