/*
 * Sets up a customer with two product groups, two weighing categories and two activity assignments
 * through plain JDBC inside a nested server session, then checks what the contract manager reads
 * and deletes from that data. The product group test lists the customer's active groups and
 * expects deleting the group used by a product list line to raise WarningException and leave both
 * rows in place, while the unused group can be deleted. The weighing test expects categories
 * filtered by the business unit that processes each activity and, in the three-argument form, also
 * by the unit that invoices it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.WarningException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20/G19: the product groups and weighing categories of a customer through the contract manager as
 * the client calls it; customers 925xx, product groups and weighing categories 925xx of its own.
 */
public class CustomerProductGroupAndWeighingTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened on the server's own session before the manager bean is
        // fetched, and endSession closes it after the last test of the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (92501, 925010, 'Group customer')");
            // The group's ACTIVITY_ID values are the same ids as the activities assigned to the
            // customer in CUSTOMERACTIVITIES below.
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (92501, 'CUSPG1', 92501)");
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (92502, 'CUSPG2', 92502)");
            // Product 92501 belongs to group 92501, so the product list line inserted next ties
            // only that group to a running line; group 92502 has no product at all.
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (92501, 'CUSP5', 92501)");
            // group 1 is used by a running product list line of the customer, group 2 is not
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (92501, 92501, 92501)");
            // Both groups are stored active 'Y', which is why the active list below is expected to
            // hold two entries.
            st.executeUpdate("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, CUSTOMCODE, ACTIVE) values (92501, 92501, 'OWN1', 'Y')");
            st.executeUpdate("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, CUSTOMCODE, ACTIVE) values (92501, 92502, 'OWN2', 'Y')");
            // weighing categories of activities 92501 (processed by business unit 1) and 92502 (by business unit 2)
            st.executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVITY_ID) values (92501, 'CUSWC1', 92501)");
            st.executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVITY_ID) values (92502, 'CUSWC2', 92502)");
            st.executeUpdate("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD) values (92501, 92501, 92501, 2)");
            st.executeUpdate("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD) values (92502, 92501, 92502, 3)");
            // Activity 92501 is processed and invoiced by business unit 1; activity 92502 is
            // processed by unit 2 but invoiced by unit 1, so no activity is invoiced by unit 2.
            st.executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (92501, 92501, 1, 1)");
            st.executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (92501, 92502, 2, 1)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts every link row of the customer, active or not, so the count shows whether a delete
     * really removed a row; the id is a long, so only digits go into the SQL text.
     */
    private static long groups(long customerID) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select count(*) from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = " + customerID)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void productGroupInUseCannotBeRemovedFromTheCustomer() throws Exception {
        // Expects both active groups, with CUSPG1 listed first.
        ArrayList<?> active = mgr.getAllActiveProductGroupsPerCustomer(92501L, 1L);
        assertEquals(2, active.size());
        assertEquals("CUSPG1", ((ProductGroupPerCustomer) active.get(0)).getProductGroup().getCode());
        try {
            mgr.deleteProductGroupPerCustomer(92501L, 92501L);
            fail("a product group with product list lines must not be removed");
        } catch (WarningException expected) {
            assertEquals(2, groups(92501L));
        }
        // Group 92502 has no product list line, so this delete goes through and leaves one row.
        mgr.deleteProductGroupPerCustomer(92501L, 92502L);
        assertEquals(1, groups(92501L));
    }

    @Test
    public void weighingCategoriesOfTheActivitiesTheBusinessUnitProcesses() throws Exception {
        // With processing and invoicing unit both 1, only activity 92501 matches, giving CUSWC1
        // with the invoice method 2 stored on its link row.
        ArrayList<WeighingCategoryPerCustomer> ofBU1 = mgr.getAllWeighingCategoryPerCustomersByBU(92501L, 1L, 1L);
        assertEquals(1, ofBU1.size());
        assertEquals("CUSWC1", ofBU1.get(0).getWeighingCategory().getCode());
        assertEquals(2, ofBU1.get(0).getInvoiceMethod());
        // The two-argument form with unit 2 returns the category of activity 92502, which unit 2
        // processes.
        assertEquals("CUSWC2", ((WeighingCategoryPerCustomer) mgr.getAllWeighingCategoryPerCustomersByBU(92501L, 2L).get(0)).getWeighingCategory().getCode());
        // business unit 2 does not invoice the customer's activity: none
        assertEquals(0, mgr.getAllWeighingCategoryPerCustomersByBU(92501L, 2L, 2L).size());
    }
}
