/*
 * Tests the contract manager bean against the test server's database. Each test seeds rows with
 * plain SQL or builds domain objects, calls one manager method, and then reads single columns back
 * through TestServer.query to check what the manager wrote. The manager is fetched once, after a
 * nested session is opened on the server session, so every call in every test runs inside that one
 * session until endSession closes it. Before each update, the test copies the row's current
 * TIMESTAMP into the object it sends, as a client holding the loaded row would. Seeded rows use
 * fixed ids, so the tests share one database without colliding.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: contracts through the contract manager bean, called inside the server session as the
 * application server binds it for a client call; contract codes MTC* of its own.
 */
public class ContractMgrTest {

    /**
     * Shared by all tests; set once in startServer after the session is open.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The session must be open before getBean and before any manager call. The ratification
        // test compares RATIFICATIONUSER_ID with AppServer.getCurrentSysUserID(), which is taken
        // within this session.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        // Closes the nested session opened in startServer; each startNestedSession here has
        // exactly one matching end.
        AppServer.endNestedSession();
    }

    /**
     * References the type, price index and status by id only. The termination date starts at
     * ABSUtil.getABSMaxDate(), which the first test later replaces with a real date to terminate
     * the contract.
     */
    private static Contract newContract(String code) {
        Contract contract = new Contract();
        contract.setCode(code);
        contract.setDescription("Master test contract");
        contract.setContractType(new ContractType(1L));
        contract.setAgreedPriceIndex(new PriceIndex(1L));
        contract.setStatus(new Status(1L));
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2027-12-31"));
        contract.setTerminationDate(ABSUtil.getABSMaxDate());
        return contract;
    }

    @Test
    public void contractIsCreatedUpdatedAndTerminated() throws Exception {
        Contract contract = newContract("MTC1");
        // The manager fills in the generated id on the object passed in; the next lines read it
        // from there.
        mgr.addContractAndBothPricelists(contract);
        long id = contract.getID();
        assertTrue(id > 0);
        assertEquals("Master test contract", TestServer.query("select DESCRIPTION from CONTRACT where CONTRACT_ID = ?", id));

        // a customer and a price list of the contract, open until the maximum date
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Fixed ids 9961 and 9963 with the contract's id concatenated in. Both rows end far
            // later than any termination date, so the later shortening is visible.
            st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                    + "values (9961, " + id + ", 9962, DATE '2026-01-01', DATE '3000-01-01')");
            st.executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE) "
                    + "values (9963, " + id + ", 9964, DATE '2026-01-01', DATE '3000-01-01')");
        }

        ContractAmendment amendment = new ContractAmendment();
        amendment.setContract(new Contract(id));
        amendment.setDescription("Extra pick-up");
        amendment.setDateActive(Date.valueOf("2026-02-01"));
        amendment.setDateInactive(ABSUtil.getABSMaxDate());
        // The returned id is kept so the last assertion can check that this amendment's
        // DATEINACTIVE is cut back as well.
        long amendmentID = mgr.addContractAmendment(amendment);

        // the client holds the contract as loaded, with its timestamp
        contract.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from CONTRACT where CONTRACT_ID = ?", id));
        contract.setDescription("Updated contract");
        // This update changes only the description. The next assertion shows that customer 9961's
        // end date stays as inserted, so child rows are not touched while the termination date is
        // unchanged.
        mgr.updateContractAndBothPricelists(contract);
        assertEquals("Updated contract", TestServer.query("select DESCRIPTION from CONTRACT where CONTRACT_ID = ?", id));
        assertEquals(Date.valueOf("3000-01-01"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", 9961L));

        // a termination date ends the customers and price lists of the contract on that date
        contract.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from CONTRACT where CONTRACT_ID = ?", id));
        contract.setTerminationDate(Date.valueOf("2026-06-30"));
        // The four assertions after this update show one termination date reaching the CONTRACT
        // row, customer 9961, price list 9963 and the amendment's DATEINACTIVE.
        mgr.updateContractAndBothPricelists(contract);
        assertEquals(Date.valueOf("2026-06-30"), TestServer.query("select TERMINATIONDATE from CONTRACT where CONTRACT_ID = ?", id));
        assertEquals(Date.valueOf("2026-06-30"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", 9961L));
        assertEquals(Date.valueOf("2026-06-30"), TestServer.query("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?", 9963L));
        assertEquals(Date.valueOf("2026-06-30"), TestServer.query("select DATEINACTIVE from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?", amendmentID));
    }

    /** A wash price as the ratification dialog lists it. */
    private static DTOPriceRatification washPrice(long id) {
        DTOPriceRatification price = new DTOPriceRatification();
        price.setID(id);
        price.setPriceListType(1);
        return price;
    }

    /**
     * A general wash price waiting for ratification has its start date on the maximum date and the
     * date it is to start on in RATIFICATIONSTARTDATE. (The ratification dialog's query binds
     * trunc(?), whose parameter type the H2 stand-in cannot derive; the prices are given as the
     * dialog lists them.)
     */
    @Test
    public void generalWashPriceIsRatifiedOrRefusedWhenItOverlaps() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9971, 1, 'MTGPL', 'Master wash prices', 'Y')");
            // Row 9973 is pending: its STARTDATE holds the far date and RATIFICATIONSTARTDATE
            // holds the date it should start on.
            st.executeUpdate("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (9973, 9971, 9974, 1, 1, 1, 1.5, DATE '2099-12-31', DATE '2026-03-01')");
        }
        // Ratifying copies RATIFICATIONSTARTDATE into STARTDATE and records the session's user, as
        // the next two assertions check.
        mgr.confirmRatificationForGeneralPrices(Arrays.asList(washPrice(9973L)));
        assertEquals(Date.valueOf("2026-03-01"), TestServer.query("select STARTDATE from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?", 9973L));
        assertEquals(AppServer.getCurrentSysUserID(), ((Number) TestServer.query("select RATIFICATIONUSER_ID from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?", 9973L)).longValue());

        // a second price of the same product, size and finishing method for the same start date overlaps the first
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Row 9975 has the same product 9974, size 1, finishing method 1 and intended start as
            // the already ratified 9973; only the price differs.
            st.executeUpdate("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (9975, 9971, 9974, 1, 1, 1, 1.75, DATE '2099-12-31', DATE '2026-03-01')");
        }
        try {
            // Expected to throw ServerArchipelException. The catch block then checks that
            // STARTDATE of 9975 still holds the pending value, so a refused ratification writes
            // nothing to that row.
            mgr.confirmRatificationForGeneralPrices(Arrays.asList(washPrice(9975L)));
            fail("an overlapping price must not be ratified");
        } catch (ServerArchipelException expected) {
            assertEquals(Date.valueOf("2099-12-31"), TestServer.query("select STARTDATE from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?", 9975L));
        }
        // the refused price is deleted instead
        mgr.deleteGeneralPricesForRatification(Arrays.asList(washPrice(9975L)));
        // PRICE was inserted as 1.75, so a null result means row 9975 no longer exists.
        assertEquals(null, TestServer.query("select PRICE from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?", 9975L));
        // Deleting the refused price leaves the earlier ratified row 9973 with its start date.
        assertEquals(Date.valueOf("2026-03-01"), TestServer.query("select STARTDATE from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?", 9973L));
    }

    /**
     * The dbFlag tells the manager what to do with the link. In the update test, 'D' on 9982 and
     * 'I' on 9984 leave only 9984 linked.
     */
    private static DTOContractPurchaseOrderCustomers poCustomer(long contractCustomerID, char dbFlag) {
        DTOContractPurchaseOrderCustomers dto = new DTOContractPurchaseOrderCustomers(contractCustomerID);
        dto.setStartDate(Date.valueOf("2026-01-01"));
        dto.setDbFlag(dbFlag);
        return dto;
    }

    /**
     * Refers to contract 9981 by id, the same id the CONTRACTCUSTOMER rows of the test carry.
     */
    private static ContractPurchaseOrder purchaseOrder(String number, boolean singleCustomer, DTOContractPurchaseOrderCustomers... customers) {
        ContractPurchaseOrder cpo = new ContractPurchaseOrder();
        cpo.setContract(new Contract(9981L));
        cpo.setPurchaseOrderNumber(number);
        cpo.setStartDate(Date.valueOf("2026-01-01"));
        cpo.setExpirationDate(Date.valueOf("2026-12-31"));
        cpo.setValue(1000);
        cpo.setSingleCustomerPO(singleCustomer);
        // Copied into a new ArrayList because Arrays.asList gives a fixed-size list, which a
        // caller adding or removing links could not change.
        cpo.setContractPOCustomers(new ArrayList<DTOContractPurchaseOrderCustomers>(Arrays.asList(customers)));
        return cpo;
    }

    @Test
    public void singleCustomerPurchaseOrderIsLinkedToItsContractCustomers() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9982, 9981, 9983, DATE '2026-01-01', DATE '2099-12-31')");
            st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9984, 9981, 9985, DATE '2026-01-01', DATE '2099-12-31')");
        }
        ContractPurchaseOrder cpo = purchaseOrder("MTPO1", true, poCustomer(9982L, 'I'));
        long id = mgr.addContractPurchaseOrder(cpo);
        assertEquals("MTPO1", TestServer.query("select PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?", id));
        // A single-value query, so exactly one link is expected, the one passed with 'I'.
        assertEquals(9982L, ((Number) TestServer.query("select CONTRACTCUSTOMER_ID from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?", id)).longValue());

        // the customer is replaced by another one of the contract
        cpo.setTimestamp((Timestamp) TestServer.query("select TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?", id));
        // Both entries are needed. 'D' removes the old link and 'I' adds the new one; the count of
        // 1 checked below shows the old link is gone, not merely joined by the new one.
        cpo.setContractPOCustomers(new ArrayList<DTOContractPurchaseOrderCustomers>(Arrays.asList(poCustomer(9982L, 'D'), poCustomer(9984L, 'I'))));
        mgr.updateContractPurchaseOrder(cpo);
        assertEquals(9984L, ((Number) TestServer.query("select CONTRACTCUSTOMER_ID from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?", id)).longValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?", id)).longValue());

        // a purchase order for all customers of the contract keeps no customer links
        long general = mgr.addContractPurchaseOrder(purchaseOrder("MTPO2", false, poCustomer(9982L, 'I')));
        // singleCustomer is false here, so the customer passed with 'I' is not stored and the
        // count is 0.
        assertEquals(0L, ((Number) TestServer.query("select count(*) from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?", general)).longValue());
    }

    /** A customer's link owns the contract whose surcharge flag counts, never another one. */
    @Test
    public void surchargePricingIsTheOneOfTheCustomersOwnContract() throws Exception {
        // customer 9961201 owns no contract; another link owns one with surcharge pricing
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9961201, 9961201, 'No contract')");
        // In these two tests, a contract's OWNER is set equal to a CUSTOMER_LINK NAME. Here only
        // link 9961202 matches the surcharge contract 9961202, so customer 9961201 must get false.
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, NAME) values (9961201, 9961201, 'MTC no contract')");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (9961201, 9961201)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, NAME) values (9961202, 9961202, 'MTC other owner')");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, OWNER, USEPRODSIZESURCHARGEPRICING) values (9961202, 'MTC-S2', 'MTC other owner', 'Y')");
        assertFalse(mgr.isContractUsingSurchargePricing(9961201L));
    }

    /** The customer is found by its id, which callers pass, not by its number. */
    @Test
    public void surchargePricingIsFoundByCustomerId() throws Exception {
        // CUSTOMERNUMBER 99612 differs from CUSTOMER_ID 9961211, so this contract is found only if
        // the manager looks up by id, as the method is called.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9961211, 99612, 'Own contract')");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, NAME) values (9961211, 9961211, 'MTC own owner')");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (9961211, 9961211)");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, OWNER, USEPRODSIZESURCHARGEPRICING) values (9961211, 'MTC-S1', 'MTC own owner', 'Y')");
        assertTrue(mgr.isContractUsingSurchargePricing(9961211L));
    }
}
