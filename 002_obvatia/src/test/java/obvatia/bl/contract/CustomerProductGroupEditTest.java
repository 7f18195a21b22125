/*
 * Uses group 9960212 with code 'KEEP' as a control row, then adds, reloads, changes and
 * deactivates group 9960211 for the same customer and checks the stored columns with direct
 * queries. The helper builds a link that carries only the customer id and group id, so the manager
 * must find the row by that pair alone. The second test expects an update of a link the customer
 * lacks to raise ServerArchipelException and create nothing. Only the first test writes, to group
 * 9960211; the second uses 9960213, so the two tests do not touch each other's rows.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the product groups tab of a customer through the contract manager: a group is added with the
 * customer's own code, changed and set inactive by customer and product group, without touching
 * the customer's other groups. Customer 9960201, product groups 99602xx.
 */
public class CustomerProductGroupEditTest {

    /**
     * Serves as both the CUSTOMER_ID and the bind value in every query; the customer number in the
     * insert is the same literal.
     */
    private static final long CUSTOMER = 9960201L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, 9960201, 'Group edit customer')", CUSTOMER);
        // Neither group has an activity; only their codes are read back through the manager.
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9960211, 'PGE-1')");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9960212, 'PGE-2')");
        // The pre-existing active link that the first test checks is left unchanged.
        TestServer.update("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, CUSTOMCODE, NUMBERSOILTICKETS, ACTIVE) "
                + "values (?, 9960212, 'KEEP', 1, 'Y')", CUSTOMER);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only the ids are set on the customer and product group; every other field of the link keeps
     * its default until the caller sets it.
     */
    private static ProductGroupPerCustomer group(long productGroupID) {
        ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
        pgpc.setCustomer(new Customer(CUSTOMER));
        pgpc.setProductGroup(new ProductGroup(productGroupID));
        return pgpc;
    }

    @Test
    public void groupIsAddedChangedAndSetInactiveByCustomerAndGroup() throws Exception {
        ProductGroupPerCustomer added = group(9960211L);
        added.setCustomCode("OWN-1");
        added.setCustomDescription("Trousers");
        added.setNumberSoilTickets(2);
        added.setInvoiceGroupingCode("G1");
        added.setActive(true);
        // The add call is expected to return the customer id, not a new row id.
        assertEquals(CUSTOMER, mgr.addProductGroupPerCustomer(added));

        // The reloaded link carries the group's code PGE-1, which the object passed to add never
        // had, so the read joins in the product group.
        ProductGroupPerCustomer loaded = (ProductGroupPerCustomer) mgr.getProductGroupPerCustomer(CUSTOMER, 9960211L);
        assertEquals("OWN-1", loaded.getCustomCode());
        assertEquals("PGE-1", loaded.getProductGroup().getCode());
        assertEquals(2, loaded.getNumberSoilTickets());

        loaded.setCustomCode("OWN-1B");
        loaded.setNumberSoilTickets(3);
        loaded.setActive(false);
        // The boolean false is expected to be stored as 'N' in ACTIVE, as the next queries check.
        mgr.updateProductGroupPerCustomer(loaded);
        assertEquals("OWN-1B", TestServer.query("select CUSTOMCODE from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = 9960211", CUSTOMER));
        assertEquals("N", TestServer.query("select ACTIVE from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = 9960211", CUSTOMER));
        // the customer's other group is left as it was
        assertEquals("KEEP", TestServer.query("select CUSTOMCODE from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = 9960212", CUSTOMER));
        assertEquals("Y", TestServer.query("select ACTIVE from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = 9960212", CUSTOMER));
        // Reading the link through the manager must also map the stored 'N' back to false.
        assertFalse(((ProductGroupPerCustomer) mgr.getProductGroupPerCustomer(CUSTOMER, 9960211L)).isActive());

        // Selecting the customer's links with active 'Y' must now return only PGE-2, since 9960211
        // was just set to 'N'.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1, Long.valueOf(CUSTOMER), 9);
        sc.addCondition("active", 1, "Y", 9);
        ArrayList<?> active = mgr.getAllProductGroupPerCustomers(sc);
        assertEquals(1, active.size());
        assertEquals("PGE-2", ((ProductGroupPerCustomer) active.get(0)).getProductGroup().getCode());
    }

    @Test
    public void changeOfAGroupTheCustomerDoesNotHaveIsRefused() throws Exception {
        // Group 9960213 has neither a PRODUCTGROUP row nor a link to the customer.
        ProductGroupPerCustomer missing = group(9960213L);
        missing.setCustomCode("NONE");
        try {
            mgr.updateProductGroupPerCustomer(missing);
            fail("a group the customer does not have cannot be changed");
        } catch (ServerArchipelException expected) {
            // A null result shows the failed update did not insert a row for the missing link.
            assertEquals(null, TestServer.query("select CUSTOMCODE from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = 9960213", CUSTOMER));
        }
    }
}
