/*
 * Checks that a manager's generic load fills a customer with its references and details. The setup
 * runs once: it opens a nested server session that stays open through both tests and inserts every
 * referenced row. These are a full customer 92001 and a branch 92002 whose debtor and master
 * account are 92001, plus charges, a cluster, a container type, route info and internet options
 * for 92001 only. Each test loads through the contract manager and asserts on the returned object
 * graph. Neither test writes, so their order does not matter.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the full load of a customer (PDCustomer.load: general data and every detail the customer
 * object carries) through a manager's genericLoad, as the client loads a customer; customer ids
 * 920xx, codes CUS* of its own.
 */
public class CustomerLoadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The test server has to be running before the session and the raw connection below can be
        // used.
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into SALESAREA (SALESAREA_ID, CODE) values (92001, 'CUSSA')");
            st.executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (92001, 'CUSMS')");
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE) values (92001, 'CUS')");
            st.executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE) values (92001, 'CUS')");
            st.executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (92001, 'Visit street 1', 'Cusville')");
            st.executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (92002, 'Mail street 2', 'Cusville')");
            st.executeUpdate("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (92001, 'CUSCM')");
            st.executeUpdate("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (92001, 92001)");
            st.executeUpdate("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (92001, 'DN', 'CUSDN')");
            // Each reference column points at a row inserted just above, so the full load can
            // resolve it; LANGUAGE_ID and DEFAULTBUSINESSUNIT_ID use 1, which is not inserted here
            // and must already exist.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
                    + "SALESAREA_ID, MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, "
                    + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (92001, 920010, 'Full load customer', 'Y', 92001, 92001, 1, 92001, 92001, 92001, 92001, 1, "
                    + "92001, 92002, 92001, 92001, 92001, 92001)");
            // a branch of 92001: 92001 is its debtor and master account, it has no internet options of its own
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
                    + "SALESAREA_ID, MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, "
                    + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID, INTERNETORDERING) values (92002, 920020, 'Branch customer', 'Y', 92001, "
                    + "92001, 1, 92001, 92001, 92001, 92001, 1, 92002, 92002, 92001, 92001, 92001, 92001, 'Y')");
            // After this update both customers have INTERNETORDERING 'Y', but only 92001 gets a
            // CUSTOMERINTERNETOPTIONS row below, which is what the branch test relies on.
            st.executeUpdate("update CUSTOMER set INTERNETORDERING = 'Y' where CUSTOMER_ID = 92001");
            // a charge with a default maximum; the customer has its own minimum
            st.executeUpdate("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, INCLUDININVOICEMINIMUM, MINIMUMAMOUNT, MAXIMUMAMOUNT) "
                    + "values (92001, 'CUSSC1', 'N', 'Y', 1, 50)");
            // This charge sets only FIXEDAMOUNT 'Y'; the detail test reads it back through
            // isFixedAmount on the second list item.
            st.executeUpdate("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (92002, 'CUSSC2', 'Y')");
            // The customer's own minimum 5 differs from the charge's minimum 1, so the expected 5
            // shows which of the two the load keeps.
            st.executeUpdate("insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID, MINIMUMAMOUNT) values (92001, 92001, 5)");
            // No amounts of its own, so this link only makes CUSSC2 the second charge of 92001.
            st.executeUpdate("insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID) values (92001, 92002)");
            st.executeUpdate("insert into CUSTOMERCLUSTER (CLUSTER_ID, CODE, DESCRIPTION) values (92001, 'CUSCL', 'Customer test cluster')");
            st.executeUpdate("insert into CUSTOMERSPERCLUSTER (CLUSTER_ID, CUSTOMER_ID) values (92001, 92001)");
            // Container type 92011 has no row of its own here; the test only reads its id back
            // from the customer's list.
            st.executeUpdate("insert into CUSTOMERCONTAINERTYPE (CUSTOMER_ID, CONTAINERTYPE_ID) values (92001, 92011)");
            st.executeUpdate("insert into CUSTOMERROUTEINFO (CUSTOMER_ID, ROUTEDESCRIPTION) values (92001, 'Back door, ring twice')");
            st.executeUpdate("insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, ORDERLINEN, ORDERGARMENTS) values (92001, 'Y', 'N')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void branchTakesItsDebtorAndMasterAccountFromTheirOwnRows() throws Exception {
        // The branch points at 92001 for both debtor and master account, so the expected number
        // 920010 and name are 92001's, not the branch's 920020.
        Customer c = Main.getBean(IContractMgr.class).genericLoad(92002L, Customer.class);
        assertEquals(920010L, c.getDebtor().getNumber());
        assertEquals("Full load customer", c.getDebtor().getName());
        assertEquals(920010L, c.getMasterAccount().getNumber());
        // flagged for internet ordering without options of its own: an empty options object
        assertTrue(c.getCustomerInternetOptions() != null && !c.getCustomerInternetOptions().isOrderLinen());
        // Charges and route info exist for 92001 only; the branch is expected to get an empty list
        // and null, not its debtor's details.
        assertEquals(0, c.getAllSpecialCharges().size());
        assertNull(c.getCustomerRouteInfo());
    }

    @Test
    public void customerIsLoadedWithItsDetails() throws Exception {
        Customer c = Main.getBean(IContractMgr.class).genericLoad(92001L, Customer.class);
        assertEquals("Full load customer", c.getName());
        assertEquals("CUSSA", c.getSalesArea().getCode());
        assertEquals("CUSMS", c.getMarketSegment().getCode());
        assertEquals(920010L, c.getDebtor().getNumber());
        assertEquals("Visit street 1", c.getVisitAddress().getStreet());
        assertEquals("Mail street 2", c.getMailAddress().getStreet());
        // special charges by code: the customer's own minimum over the charge's, the charge's maximum
        assertEquals(2, c.getAllSpecialCharges().size());
        // Index 0 must be CUSSC1 and index 1 CUSSC2, which holds only while the loaded list keeps
        // that order.
        CustomerSpecialCharge charge = (CustomerSpecialCharge) c.getAllSpecialCharges().get(0);
        assertEquals("CUSSC1", charge.getCode());
        assertEquals(5.0, charge.getMinimumAmount(), 0.001);
        // 50 comes from the charge's MAXIMUMAMOUNT, since the customer's row sets only a minimum.
        assertEquals(50.0, charge.getMaximumAmount(), 0.001);
        // Comes from INCLUDININVOICEMINIMUM 'Y' on the charge row, which the customer row does not
        // set.
        assertTrue(charge.isIncludeInInvoiceMinimum());
        assertTrue(((CustomerSpecialCharge) c.getAllSpecialCharges().get(1)).isFixedAmount());
        // Only one cluster row exists for 92001, so index 0 is CUSCL.
        assertEquals("CUSCL", ((CustomersPerCluster) c.getAllCustomersPerCluster().get(0)).getCluster().getCode());
        assertEquals(92011L, c.getCustomerContainerTypes().get(0).getID());
        assertEquals("Back door, ring twice", c.getCustomerRouteInfo().getRouteDescription());
        // ORDERLINEN is 'Y' in 92001's options row, while the branch test expects false from the
        // same getter on its empty options object.
        assertTrue(c.getCustomerInternetOptions().isOrderLinen());
        // no environmental info: none is kept
        assertNull(c.getCustomerEnvInfo());
    }
}
