/*
 * Checks how the contract manager links general price lists to contracts. Setup writes a list to
 * connect, a list with its own contract price list to delete, and a list holding the code
 * PRC-TAKEN. One test connects, disconnects and deletes, in that order, on contract 8600000. The
 * other stores a new contract with two new lists, one of which asks for the taken code. The rows
 * each test touches are separate, so either test can run first.
 */
package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.session.AppServer;
import obvatia.bl.delivery.Status;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 price lists of a contract: a new contract is stored with its new general price lists (a code
 * already in use is replaced and reported), a general price list is connected to a contract,
 * disconnected again, and a contract price list is deleted with its general price list.
 * Ids 8600000...
 */
public class ContractPriceListLinkTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // PRC-LINK starts with USAGE 1, which connecting is expected to clear to 0.
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (8600001, 2, 'PRC-LINK', 'Link', 'Y', 'N', 'N', 'N', 1)");
        // PRC-DEL already has contract price list 8600003 on contract 8600000, and this pair is
        // what gets deleted at the end.
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (8600002, 2, 'PRC-DEL', 'Delete', 'Y', 'N', 'N', 'N', 0)");
        TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED) "
                + "values (8600003, 8600000, 8600002, DATE '2026-01-01', DATE '2099-12-31', 'Y')");
        // PRC-TAKEN has price type 1, the same type as the list below that asks for this code.
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (8600004, 1, 'PRC-TAKEN', 'Taken', 'Y', 'N', 'N', 'N', 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void priceListIsConnectedDisconnectedAndDeleted() throws Exception {
        ContractPriceList cpl = new ContractPriceList();
        cpl.setContract(new Contract(8600000L));
        cpl.setGeneralPriceList(new GeneralPriceList(8600001L));
        cpl.setStartDate(Date.valueOf("2026-01-01"));
        cpl.setEndDate(Date.valueOf("2099-12-31"));
        cpl.setAgreed(true);
        cpl.setPriceType((short) 2);
        // The general list id is passed both on the object and as the second argument; the
        // returned id belongs to the new CONTRACTPRICELIST row.
        long cplID = mgr.connectGeneralPriceList(cpl, 8600001L);
        assertEquals(8600001L, number("select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? and CONTRACT_ID = 8600000", cplID));
        assertEquals("a connected list is no longer a contract's own list", 0L, number("select USAGE from GENERALPRICELIST where GENERALPRICELIST_ID = 8600001"));

        // customers use the list through the contract, with its price type and another one
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, CONTRACTPRICELIST_ID) values (8600005, 8600009, 8600001, 2, ?)", cplID);
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, CONTRACTPRICELIST_ID) values (8600006, 8600009, 8600001, 3, ?)", cplID);
        // USAGE is set back to 1 so that the disconnect's own reset to 0 can be seen.
        TestServer.update("update GENERALPRICELIST set USAGE = 1 where GENERALPRICELIST_ID = 8600001");
        // Disconnecting with price type 2 marks the contract price list not agreed, sets USAGE to
        // 0 and clears the link only on the type 2 customer line; the type 3 line keeps it.
        mgr.disconnectPriceListFromContract(8600001L, cplID, 2);
        assertEquals("N", TestServer.query("select AGREED from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?", cplID));
        assertEquals(0L, number("select USAGE from GENERALPRICELIST where GENERALPRICELIST_ID = 8600001"));
        assertNull(TestServer.query("select CONTRACTPRICELIST_ID from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 8600005"));
        assertEquals(cplID, number("select CONTRACTPRICELIST_ID from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 8600006"));

        // Takes the contract price list id first and then its general list id; both rows are gone
        // afterwards.
        mgr.deletePriceListFromContractAndGeneralPriceList(8600003L, 8600002L);
        assertNull(TestServer.query("select 1 from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = 8600003"));
        assertNull(TestServer.query("select 1 from GENERALPRICELIST where GENERALPRICELIST_ID = 8600002"));
    }

    /**
     * Builds a new general list of the given type and code whose contract price list points at the
     * given contract object, which has no id yet when this runs.
     */
    private static GeneralPriceList newList(Contract contract, int priceType, String code) {
        GeneralPriceList gpl = new GeneralPriceList();
        gpl.setPriceType(priceType);
        gpl.setCode(code);
        gpl.setDescription("Contract list " + code);
        gpl.setActive(true);
        gpl.setUsage(1);
        ContractPriceList cpl = new ContractPriceList();
        cpl.setContract(contract);
        cpl.setStartDate(Date.valueOf("2026-01-01"));
        cpl.setEndDate(Date.valueOf("2027-12-31"));
        cpl.setAgreed(true);
        cpl.setPriceType((short) priceType);
        gpl.setContractPriceList(cpl);
        return gpl;
    }

    @Test
    public void newContractIsStoredWithItsPriceListsAndATakenCodeIsReplaced() throws Exception {
        Contract contract = new Contract();
        contract.setCode("PRC-CON");
        contract.setDescription("Contract with price lists");
        contract.setContractType(new ContractType(1L));
        contract.setAgreedPriceIndex(new PriceIndex(1L));
        contract.setStatus(new Status(1L));
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2027-12-31"));
        contract.setTerminationDate(ABSUtil.getABSMaxDate());
        ArrayList<GeneralPriceList> lists = new ArrayList<GeneralPriceList>();
        lists.add(newList(contract, 2, "PRC-NEW"));
        // The second list asks for PRC-TAKEN, the code that general list 8600004 already holds.
        lists.add(newList(contract, 1, "PRC-TAKEN"));
        contract.setContractGeneralPricelist(lists);

        // The call assigns the id on the passed contract object and replaces the taken code on the
        // list object itself, which is why the test reads both back from the objects.
        String message = mgr.addContractAndBothPricelistsProcess(contract);
        long id = contract.getID();
        assertTrue(id > 0);
        String newCode = lists.get(1).getCode();
        assertTrue("the taken code is replaced: " + newCode, !"PRC-TAKEN".equals(newCode));
        assertEquals("PRC-TAKEN", TestServer.query("select CODE from GENERALPRICELIST where GENERALPRICELIST_ID = 8600004"));
        // The message is expected to begin with the old code and a space, and to end, after
        // trimming, with a space and the replacement code.
        assertTrue(message, message.startsWith("PRC-TAKEN ") && message.trim().endsWith(" " + newCode));
        // Each price type has one stored contract price list, and its general list carries the
        // code now on the object, whether replaced or not.
        for (GeneralPriceList gpl : lists) {
            assertEquals(gpl.getCode(), TestServer.query("select g.CODE from CONTRACTPRICELIST c join GENERALPRICELIST g on g.GENERALPRICELIST_ID = c.GENERALPRICELIST_ID "
                    + "where c.CONTRACT_ID = ? and g.PRICETYPE = ?", id, gpl.getPriceType()));
        }
        // The contract price list of PRC-NEW keeps the end date set in newList.
        assertEquals(Date.valueOf("2027-12-31"), TestServer.query("select c.ENDDATE from CONTRACTPRICELIST c join GENERALPRICELIST g on g.GENERALPRICELIST_ID = c.GENERALPRICELIST_ID "
                + "where c.CONTRACT_ID = ? and g.CODE = 'PRC-NEW'", id));
    }
}
