package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contracts a customer can still be linked to: not terminated, not linked to the customer
 * yet, and either in use by the linked (master) customer today or, with selection 2, in use by no
 * customer at all (selection 3 as 1, without the contracts of a kind-2 master account); a
 * description filter narrows the list. Ids 9070100...
 */
public class AvailableContractsForCustomerTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // customer 9070101 is to get a contract, 9070102 is the customer it is linked to
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070101, 9070101, 'New contract customer')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070102, 9070102, 'Linked customer')");
        String contract = "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE) "
                + "values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31', ?)";
        // All descriptions share "zq8avail", so the filter keeps out contracts of other tests in
        // the same database.
        TestServer.update(contract, 9070111, "AVC-1", "zq8avail in use", java.sql.Date.valueOf("2099-12-31"));
        // AVC-2 has no link at all.
        TestServer.update(contract, 9070112, "AVC-2", "zq8avail free", java.sql.Date.valueOf("2099-12-31"));
        TestServer.update(contract, 9070113, "AVC-3", "zq8avail already linked", java.sql.Date.valueOf("2099-12-31"));
        // A termination date in 2020 makes AVC-4 terminated, so no selection lists it.
        TestServer.update(contract, 9070114, "AVC-4", "zq8avail terminated", java.sql.Date.valueOf("2020-06-30"));
        TestServer.update(contract, 9070115, "AVC-5", "zq8avail link ended", java.sql.Date.valueOf("2099-12-31"));
        String link = "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, DATE '2026-01-01', ?)";
        // AVC-1 is in use by the linked customer today.
        TestServer.update(link, 9070121, 9070111, 9070102, java.sql.Date.valueOf("2099-12-31"));
        TestServer.update(link, 9070123, 9070113, 9070102, java.sql.Date.valueOf("2099-12-31"));
        // AVC-3 is already linked to the new customer, which keeps it out of every selection.
        TestServer.update(link, 9070124, 9070113, 9070101, java.sql.Date.valueOf("2099-12-31"));
        // This link ended in 2021, so AVC-5 is not in use today and no selection lists it.
        TestServer.update(link, 9070125, 9070115, 9070102, java.sql.Date.valueOf("2021-12-31"));
        // a contract of a customer that is a master account of kind 2 is left out of selection 3
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT) values (9070103, 9070103, 'Owner', 2)");
        TestServer.update(contract, 9070116, "AVC-6", "zq8avail master owned", java.sql.Date.valueOf("2099-12-31"));
        // The contract's own customer is the kind-2 master account.
        TestServer.update("update CONTRACT set CUSTOMER_LINK_ID = 9070103 where CONTRACT_ID = 9070116");
        TestServer.update(link, 9070126, 9070116, 9070102, java.sql.Date.valueOf("2099-12-31"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void contractsInUseByTheLinkedCustomerOrByNone() throws Exception {
        // The filter ignores case: "ZQ8avail" matches the lower-case descriptions. The expected
        // lists also fix the order of the results.
        assertEquals(List.of("AVC-1", "AVC-6"), codes(1, "ZQ8avail"));
        assertEquals(List.of("AVC-2"), codes(2, "zq8avail"));
        assertEquals(List.of("AVC-1"), codes(3, "zq8avail"));
        // The only match, AVC-2, is not in use by the linked customer, so the list is empty.
        assertEquals(List.of(), codes(1, "zq8avail free"));
    }

    private static List<String> codes(int select, String contains) throws Exception {
        List<String> codes = new ArrayList<>();
        // The first argument is null; 9070101 is the customer to be linked and 9070102 the linked
        // customer.
        for (Object o : mgr.loadAllAvailableContracts(null, select, contains, 9070101L, 9070102L)) {
            codes.add(((Contract) o).getCode());
        }
        return codes;
    }
}
