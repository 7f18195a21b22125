/*
 * Checks that the billing manager's generic update changes only the one customer product tax
 * definition it is given. Two rows of the same customer (types 1 and 2, products 4553111 and
 * 4553112) both start on tax group 4553121. The row of product 4553112 is fetched by selection
 * criteria, moved to tax group 4553122 and saved. Direct SQL then reads both rows back. The server
 * and a nested server session are started once before the test and the session is ended after it,
 * with the manager bean taken in between.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tax groups a customer defines per price type and product, changed through a manager's
 * generic update; customer 4553101.
 */
public class CustomerProductTaxDefTest {

    private static IBillingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened on the server's own session, and endSession closes it again
        // after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IBillingMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void oneDefinitionOfACustomerWithSeveralIsStored() throws Exception {
        TestServer.update("insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION) values (4553121, 'T455A', 'Tax A')");
        TestServer.update("insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION) values (4553122, 'T455B', 'Tax B')");
        TestServer.update("insert into CUSTOMERPRODUCTTAXDEF (CUSTOMER_ID, TYPE, PRODUCT_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (4553101, 1, 4553111, 4553121, 1, TIMESTAMP '2025-01-01 10:00:00')");
        TestServer.update("insert into CUSTOMERPRODUCTTAXDEF (CUSTOMER_ID, TYPE, PRODUCT_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (4553101, 2, 4553112, 4553121, 1, TIMESTAMP '2025-02-01 10:00:00')");
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("customer", 4553101L);
        // Both inserted rows share the customer, so the product condition is what narrows the
        // result to the single type 2 row the size check expects.
        sc.addEqualCondition("product", 4553112L);
        ArrayList<CustomerProductTaxDef> defs = mgr.genericGetAll(sc, CustomerProductTaxDef.class);
        assertEquals(1, defs.size());
        CustomerProductTaxDef def = defs.get(0);
        // The loaded definition gets the customer and the new tax group as references built from
        // their ids only, and genericUpdate then writes it.
        def.setCustomer(new Customer(4553101L));
        def.setTaxGroup(new TaxGroup(4553122L));
        mgr.genericUpdate(def);
        // The type 2 row now holds 4553122 while the type 1 row still holds 4553121, so the update
        // touched only the selected row.
        assertEquals(4553122L, TestServer.number("select TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = 4553101 and TYPE = 2"));
        assertEquals(4553121L, TestServer.number("select TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = 4553101 and TYPE = 1"));
    }
}
