/*
 * Exercises the contract manager's search methods on one contract type and five contracts seeded
 * once in startServer. The contracts differ in status, currency and linked customer. Every test
 * starts from search(), which filters on that type, so only these five rows can come back. Results
 * are reduced by codes() to a space-separated string and compared in order. The filter for adding
 * a contract to a customer narrows the five to two, and each search method is checked with and
 * without it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract search field of the contract screen through the contract manager: the contract
 * table search and, when a contract is added to a customer, only the running contracts (status 20
 * or 30) without currency or in the customer's currency, of no customer or of that customer. Contract type 9960100, ids 99601xx.
 */
public class ContractSearchForCustomerTest {

    /**
     * Id of the seeded contract type. Every search filters on it, so contracts from other test
     * classes never appear in the results.
     */
    private static final long TYPE = 9960100L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Customer 9960101 uses currency 9960190. CS-A and CS-D share it and CS-C uses 9960191,
        // which decides what the customer filter keeps.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (9960101, 9960101, 'Search customer', 9960190)");
        TestServer.update("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE, DESCRIPTION) values (?, 'CS-T', 'Search type')", TYPE);
        // Parameters in order: id, code, description, type, status, currency and linked customer.
        // A null currency or customer leaves that column empty.
        String contract = "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, STATUS_ID, CURRENCY_ID, CUSTOMER_LINK_ID) "
                + "values (?, ?, ?, ?, ?, ?, ?)";
        // active in the customer's currency, not linked to a customer
        TestServer.update(contract, 9960111L, "CS-A", "Active same currency", TYPE, 1602L, 9960190L, null);
        // extended, without currency, linked to the customer
        TestServer.update(contract, 9960112L, "CS-B", "Extended no currency", TYPE, 1603L, null, 9960101L);
        // active in another currency
        TestServer.update(contract, 9960113L, "CS-C", "Other currency", TYPE, 1602L, 9960191L, null);
        // terminated
        TestServer.update(contract, 9960114L, "CS-D", "Terminated", TYPE, 1605L, 9960190L, null);
        // active, without currency, linked to another customer
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9960102, 9960102, 'Other customer')");
        TestServer.update(contract, 9960115L, "CS-E", "Other customer's", TYPE, 1602L, null, 9960102L);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static SelectionCriteria search() {
        SelectionCriteria sc = new SelectionCriteria();
        // The common filter on the seeded type; the other arguments are passed in the form the
        // criteria API takes them.
        sc.addCondition("contractType", 1, Long.valueOf(TYPE), 9);
        sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(0, 2, 3, 8)));
        sc.setOrderedColumns(new ArrayList<Integer>(Arrays.asList(0)));
        // Rows 1 to 50 cover all five contracts in one page.
        sc.setBeginRow(1);
        sc.setEndRow(50);
        return sc;
    }

    /**
     * Joins the codes with single spaces and trims the trailing one; an empty result gives an
     * empty string.
     */
    private static String codes(ArrayList<?> contracts) {
        StringBuilder sb = new StringBuilder();
        for (Object o : contracts) {
            sb.append(((Contract) o).getCode()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void contractTableSearchGivesAllContractsOfTheFilter() throws Exception {
        // A null callback runs the search without progress reporting. With the default order on
        // column 0, the codes come back as CS-A to CS-E, so index 1 is CS-B, the only one linked
        // to customer 9960101, and index 0 is CS-A, whose customer stays null.
        ArrayList<?> found = mgr.getAllContractsForSearchFieldTable(null, search());
        assertEquals("CS-A CS-B CS-C CS-D CS-E", codes(found));
        Contract linked = (Contract) found.get(1);
        assertEquals(9960101L, linked.getCustomer().getNumber());
        assertEquals("Search customer", linked.getCustomer().getName());
        assertEquals("CS-T", linked.getContractType().getCode());
        assertNull(((Contract) found.get(0)).getCustomer());
    }

    @Test
    public void contractTableSearchWithProgressGivesAllContractsOfTheFilter() throws Exception {
        // The callback gets a name made unique by System.nanoTime(); the expected rows are the
        // same as without it.
        ArrayList<?> found = mgr.getAllContractsForSearchFieldTable(new CallbackObject("cs-progress-" + System.nanoTime()), search());
        assertEquals("CS-A CS-B CS-C CS-D CS-E", codes(found));
    }

    @Test
    public void contractTableSearchFollowsTheRequestedOrder() throws Exception {
        SelectionCriteria sc = search();
        // The orderByColumnName and orderType conditions replace the default order, giving the
        // codes in reverse.
        sc.addCondition("orderByColumnName", 1, "CONTRACT.CODE", 9);
        sc.addCondition("orderType", 1, "DESC", 9);
        assertEquals("CS-E CS-D CS-C CS-B CS-A", codes(mgr.getAllContractsForSearchFieldTable(null, sc)));
    }

    @Test
    public void contractSearchFieldFollowsTheRequestedOrder() throws Exception {
        SelectionCriteria sc = search();
        sc.addCondition("orderByColumnName", 1, "CONTRACT.DESCRIPTION", 9);
        // Ordering by description sorts "Active…", "Extended…", "Other currency", "Other
        // customer's", "Terminated", which puts CS-E before CS-D.
        assertEquals("CS-A CS-B CS-C CS-E CS-D", codes(mgr.getAllContractsForSearchField(null, sc)));
    }

    @Test
    public void addingAContractToACustomerOffersOnlyRunningContractsInItsCurrency() throws Exception {
        SelectionCriteria sc = search();
        sc.addCondition("masterAgreementFilterForAddContractToCustomer", 1, Long.valueOf(9960101L), 9);
        ArrayList<?> found = mgr.getAllContractsForSearchFieldTable(null, sc);
        // The customer filter keeps CS-A (the customer's currency, no customer) and CS-B (no
        // currency, this customer). It drops CS-C for its currency, CS-D for its status and CS-E
        // for its other customer.
        assertEquals("CS-A CS-B", codes(found));
        Contract linked = (Contract) found.get(1);
        assertEquals("Search customer", linked.getCustomer().getName());
        assertEquals("CS-T", linked.getContractType().getCode());

        sc = search();
        sc.addCondition("masterAgreementFilterForAddContractToCustomer", 1, Long.valueOf(9960101L), 9);
        assertEquals("CS-A CS-B", codes(mgr.getAllContractsForSearchField(null, sc)));

        // Looks up a single contract by its code; its type's description is filled in as well.
        Contract byCode = mgr.loadContractForSearchField("CS-B");
        assertEquals(9960112L, byCode.getID());
        assertEquals("Search type", byCode.getContractType().getDescription());
    }

    @Test
    public void contractListGivesTheContractsOfTheFilter() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("contractType", 1, Long.valueOf(TYPE), 9);
        ArrayList<Contract> all = mgr.genericGetAll(sc, Contract.class);
        // genericGetAll promises no order, so the test sorts by code before comparing.
        all.sort((a, b) -> a.getCode().compareTo(b.getCode()));
        assertEquals("CS-A CS-B CS-C CS-D CS-E", codes(all));

        sc = new SelectionCriteria();
        sc.addCondition("contractType", 1, Long.valueOf(TYPE), 9);
        sc.addCondition("masterAgreementFilterForAddContractToCustomer", 1, Long.valueOf(9960101L), 9);
        ArrayList<Contract> running = mgr.genericGetAll(sc, Contract.class);
        running.sort((a, b) -> a.getCode().compareTo(b.getCode()));
        assertEquals("CS-A CS-B", codes(running));
    }
}
