/*
 * Checks the contract manager's combined save of a general price list and its contract price list.
 * Setup writes one general price list, a contract price list that uses it, and a customer's price
 * list line on it. One test saves changes twice through changed; the other adds a new list through
 * newList and then tries the same code again. The two tests use different contracts, 8600100 and
 * 8600105, so their rows do not meet.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a contract price list changed with its general price list: the general list takes the new
 * values, and only a new start date of the contract price list moves the start of the customers'
 * lines of that general list; a new list is stored with its contract price list, and (without
 * master account management) a code that is taken is refused. Ids 8600100...
 */
public class ContractPriceListChangeTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE, TIMESTAMP) "
                + "values (8600101, 2, 'PRC-UPD', 'Rent', 'Y', 'N', 'N', 'N', 1, TIMESTAMP '2026-01-01 10:00:00')");
        // The contract price list and the customer's line start on the same day, so a moved start
        // shows up on the line.
        TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRIORITY, PRICETYPE, TIMESTAMP) "
                + "values (8600102, 8600100, 8600101, DATE '2026-01-01', DATE '2099-12-31', 'Y', 1, 2, TIMESTAMP '2026-01-01 10:00:00')");
        // Customer 8600104 uses general list 8600101 with price type 2 and priority 1, the same
        // values as the contract price list.
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (8600103, 8600104, 8600101, 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds the existing general list 8600101 together with its contract price list 8600102; only
     * the description and the contract start date vary between calls.
     */
    private static GeneralPriceList changed(String description, String start) throws Exception {
        GeneralPriceList gpl = new GeneralPriceList(8600101L);
        gpl.setPriceType(2);
        gpl.setCode("PRC-UPD");
        gpl.setDescription(description);
        gpl.setActive(true);
        gpl.setUsage(1);
        // Each call reads the TIMESTAMP columns as they stand at that moment, so the second save
        // carries whatever the first save left in the rows.
        gpl.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from GENERALPRICELIST where GENERALPRICELIST_ID = 8600101"));
        ContractPriceList cpl = new ContractPriceList(8600102L);
        cpl.setContract(new Contract(8600100L));
        cpl.setStartDate(Date.valueOf(start));
        cpl.setEndDate(Date.valueOf("2099-12-31"));
        cpl.setAgreed(true);
        cpl.setPriority((short) 1);
        cpl.setPriceType((short) 2);
        cpl.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = 8600102"));
        gpl.setContractPriceList(cpl);
        return gpl;
    }

    @Test
    public void newStartDateMovesTheCustomersLines() throws Exception {
        // The start moves forward, and the customer's line, which started with it, moves to the
        // same day.
        mgr.updateGeneralAndContractPriceList(changed("Rent 2026", "2026-04-01"));
        assertEquals("Rent 2026", TestServer.query("select DESCRIPTION from GENERALPRICELIST where GENERALPRICELIST_ID = 8600101"));
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select STARTDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = 8600102"));
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select DATEACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 8600103"));

        // the customer's line starts later on its own; saving the same start date leaves it
        TestServer.update("update PRICELISTPERCUSTOMER set DATEACTIVE = DATE '2026-05-01' where PRICELISTPERCUSTOMER_ID = 8600103");
        // The start sent equals the stored one, so only the description changes and the line keeps
        // its own later start.
        mgr.updateGeneralAndContractPriceList(changed("Rent 2026/27", "2026-04-01"));
        assertEquals("Rent 2026/27", TestServer.query("select DESCRIPTION from GENERALPRICELIST where GENERALPRICELIST_ID = 8600101"));
        assertEquals(Date.valueOf("2026-05-01"), TestServer.query("select DATEACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 8600103"));
    }

    @Test
    public void newListWithItsContractPriceList() throws Exception {
        long id = mgr.addGeneralAndContractPriceList(newList("PRC-ADD"));
        // The returned id is the new general price list's, found with price type 1 as set in
        // newList.
        assertEquals("PRC-ADD", TestServer.query("select CODE from GENERALPRICELIST where GENERALPRICELIST_ID = ? and PRICETYPE = 1", id));
        assertEquals(Date.valueOf("2026-02-01"), TestServer.query("select STARTDATE from CONTRACTPRICELIST where CONTRACT_ID = 8600105 and GENERALPRICELIST_ID = ?", id));

        try {
            mgr.addGeneralAndContractPriceList(newList("PRC-ADD"));
            fail("the code is taken");
        } catch (ServerArchipelException expected) {
            // The contract still has exactly one price list, so the refused add stored no contract
            // price list for contract 8600105.
            assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTPRICELIST where CONTRACT_ID = 8600105")).longValue());
        }
    }

    /**
     * Builds a new general list of price type 1 with a contract price list for contract 8600105;
     * neither object has an id, timestamp or priority set.
     */
    private static GeneralPriceList newList(String code) {
        GeneralPriceList gpl = new GeneralPriceList();
        gpl.setPriceType(1);
        gpl.setCode(code);
        gpl.setDescription("Wash");
        gpl.setActive(true);
        ContractPriceList cpl = new ContractPriceList();
        cpl.setContract(new Contract(8600105L));
        cpl.setStartDate(Date.valueOf("2026-02-01"));
        cpl.setEndDate(Date.valueOf("2099-12-31"));
        cpl.setAgreed(true);
        cpl.setPriceType((short) 1);
        gpl.setContractPriceList(cpl);
        return gpl;
    }
}
