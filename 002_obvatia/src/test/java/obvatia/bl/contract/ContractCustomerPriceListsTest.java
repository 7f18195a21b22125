/*
 * Tests two contract manager actions on customer price lists, using rows the class inserts once.
 * processAddCustomerToContract links customer 8600031 to contract 8600030 from a given start date,
 * copying the chosen purchase order and price list. The new contract customer id is read back and
 * used to check the dates and rows made for it. putEndDateOnCustPriceLists ends contract customer
 * 8600042 and is called twice, first without and then with the flag for connected general lists.
 * The second call uses an earlier end date, so each row shows which call reached it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customers of a contract: a customer added to a contract gets the contract customer from the
 * given start date to the contract's end, the chosen price lists of the contract and its purchase
 * order until the order expires; a contract customer that ends ends its price lists of the contract
 * (the connected general ones only on request). Ids 8600030...
 */
public class ContractCustomerPriceListsTest {

    /**
     * Shared by the class and set once in startServer.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The customer is its own master account.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (8600031, 8600031, 'Contract price customer', 8600031)");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, USAGE) values (8600033, 2, 'PRC-CUST', 'Rent', 'Y', 1)");
        // The purchase order expires half a year before the contract's end, so the copied order
        // must end before the contract customer does.
        TestServer.update("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE) "
                + "values (8600035, 8600030, 'PO-8600035', DATE '2026-01-01', DATE '2027-06-30')");
        // contract 8600040 with customer 8600041: its own list 8600043 (usage 1), a connected one 8600044 (usage 0), another list 8600045
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (8600042, 8600040, 8600041, DATE '2026-01-01', DATE '2099-12-31')");
        // Each list gpl gets contract price list gpl + 10 and customer price list gpl + 20. For
        // example, 8600043 gets 8600053 and 8600063, and 8600045 gets only 8600065. Only 8600044
        // has USAGE 0, which makes it the connected general list.
        for (long gpl = 8600043; gpl <= 8600045; gpl++) {
            TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, USAGE) values (?, 2, ?, 'Rent', 'Y', ?)",
                    gpl, "PRC-END" + gpl, gpl == 8600044 ? 0 : 1);
            // 8600045 gets no CONTRACTPRICELIST row, so it is not a list of contract 8600040.
            if (gpl < 8600045) {
                TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE) values (?, 8600040, ?, DATE '2026-01-01', DATE '2099-12-31')",
                        gpl + 10, gpl);
            }
            // The priority is gpl - 8600042, which gives 1, 2 and 3 for the three lists.
            TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (?, 8600041, ?, 2, ?, DATE '2026-01-01', DATE '2099-12-31')", gpl + 20, gpl, gpl - 8600042);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerAddedToContractGetsItsPriceListAndPurchaseOrder() throws Exception {
        // Only the id and dates are set. The end date is the one expected on the new contract
        // customer.
        Contract contract = new Contract(8600030L);
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2027-12-31"));
        ContractPurchaseOrder po = new ContractPurchaseOrder();
        po.setID(8600035L);
        po.setStartDate(Date.valueOf("2026-01-01"));
        po.setExpirationDate(Date.valueOf("2027-06-30"));
        ArrayList<ContractPurchaseOrder> pos = new ArrayList<ContractPurchaseOrder>();
        pos.add(po);
        // General list 8600033 has price type 2, matching the PRICETYPE the customer price list is
        // expected to get.
        GeneralPriceList gpl = new GeneralPriceList(8600033L);
        gpl.setPriceType(2);
        ContractPriceList cpl = new ContractPriceList(8600034L);
        cpl.setGeneralPriceList(gpl);
        cpl.setPriceType((short) 2);
        ArrayList<ContractPriceList> cpls = new ArrayList<ContractPriceList>();
        cpls.add(cpl);

        // The start date is passed as the long from ABSUtil.fromDateToLong. Purchase orders and
        // price lists are copied with COPY_ALL, and the last list is passed as null with
        // COPY_NONE.
        mgr.processAddCustomerToContract(null, contract, new Customer(8600031L), ABSUtil.fromDateToLong(Date.valueOf("2026-03-01")), -1,
                ProcessAddCustomerToContract.COPY_ALL, pos, ProcessAddCustomerToContract.COPY_ALL, cpls, ProcessAddCustomerToContract.COPY_NONE, null);

        // The call's result is not used, so the new contract customer is found by contract and
        // customer.
        long ccID = ((Number) TestServer.query("select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CONTRACT_ID = 8600030 and CUSTOMER_LINK_ID = 8600031")).longValue();
        assertEquals(Date.valueOf("2026-03-01"), TestServer.query("select STARTDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", ccID));
        assertEquals(Date.valueOf("2027-12-31"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", ccID));
        // Exactly one customer price list for 8600033 is expected, of type 2 and priority 1.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = 8600031 and GENERALPRICELIST_ID = 8600033 "
                + "and PRICETYPE = 2 and PRIORITY = 1")).longValue());
        // The purchase order link starts on the customer's start date. Its end, checked next, is
        // the order's expiration date rather than the contract customer's end date.
        assertEquals(Date.valueOf("2026-03-01"), TestServer.query("select STARTDATE from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = 8600035 and CONTRACTCUSTOMER_ID = ?", ccID));
        assertEquals("the order expires before the customer ends", Date.valueOf("2027-06-30"),
                TestServer.query("select ENDDATE from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = 8600035 and CONTRACTCUSTOMER_ID = ?", ccID));
    }

    /**
     * Reads the end of one customer price list by its id, which is gpl + 20 from the setup loop.
     */
    private static Object inactive(long plcID) throws Exception {
        return TestServer.query("select DATEINACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?", plcID);
    }

    /**
     * Builds contract customer 8600042 of contract 8600040 and customer 8600041, matching the
     * setup rows, with only the end date varying.
     */
    private static ContractCustomer contractCustomer(String end) {
        ContractCustomer cc = new ContractCustomer(8600042L);
        cc.setContractID(8600040L);
        cc.setCustomerID(8600041L);
        cc.setEndDateCustomerContract(Date.valueOf(end));
        return cc;
    }

    @Test
    public void endedContractCustomerEndsTheContractsPriceLists() throws Exception {
        // Without the flag, the contract customer's ENDDATE and its own list 8600063 take the
        // date. The connected list 8600064 and the unrelated 8600065 keep their far end.
        mgr.putEndDateOnCustPriceLists(contractCustomer("2026-10-31"), false);
        assertEquals(Date.valueOf("2026-10-31"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 8600042"));
        assertEquals("the contract's own list", Date.valueOf("2026-10-31"), inactive(8600063L));
        assertEquals("a connected general list stays", Date.valueOf("2099-12-31"), inactive(8600064L));
        assertEquals("not a list of the contract", Date.valueOf("2099-12-31"), inactive(8600065L));

        // With the flag and an earlier date, both 8600063 and the connected 8600064 move to it.
        // 8600065 is still untouched because it has no CONTRACTPRICELIST row.
        mgr.putEndDateOnCustPriceLists(contractCustomer("2026-09-30"), true);
        assertEquals(Date.valueOf("2026-09-30"), inactive(8600063L));
        assertEquals(Date.valueOf("2026-09-30"), inactive(8600064L));
        assertEquals(Date.valueOf("2099-12-31"), inactive(8600065L));
    }
}
