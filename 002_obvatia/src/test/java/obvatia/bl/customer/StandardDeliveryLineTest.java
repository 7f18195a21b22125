/*
 * Seeds, once for the class, a department, two distribution points each with a standard delivery,
 * a product list per customer with one per-distribution-point list for each point, three standard
 * delivery lines and two weekday amounts. It then checks the contract manager's line queries by
 * standard delivery and by product list per customer, and the data access lookup of a delivery
 * scheme. Every test runs inside a transaction for database logging. The transaction is opened and
 * started as nested before the test, and ended and released after it, all within the nested server
 * session of the class. The seed rows go in over a plain connection and are not removed
 * afterwards.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.customer.IPDStandardDeliveryLine;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standard delivery lines of a standard delivery and of a product list per customer, loaded
 * through the contract manager (PDStandardDeliveryLine.loadAll) inside the server session, and the
 * delivery scheme of a product of a distribution point; ids 955x.
 */
public class StandardDeliveryLineTest {

    /**
     * Set per test in openTransaction and handed back in closeTransaction.
     */
    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Try-with-resources closes the statement and the connection once the seed rows are in.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The ids chain up: department 9551 holds points 9551 and 9552. Each point has a
            // standard delivery and a per-point product list of the same id, and both lists belong
            // to product list per customer 9551.
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (9551, 9551)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9551, 9551)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9552, 9551)");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9551, 9551)");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9552, 9552)");
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID) values (9551)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (9551, 9551, 9551)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (9552, 9551, 9552)");
            // two lines of standard delivery 9551 (one ended), one of 9552; all of product list 9551
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE, LOCATION) "
                    + "values (9551, 9551, 9551, date '2026-01-01', null, 'Room 1')");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
                    + "values (9552, 9551, 9551, date '2025-01-01', date '2025-12-31')");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                    + "values (9553, 9552, 9552, date '2026-01-01')");
            st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9551, 1, 5)");
            st.executeUpdate("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9551, 4, 3)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        // The transaction is taken from the transaction manager for the current system user and
        // then started as the nested transaction. closeTransaction undoes both steps in reverse
        // order.
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "StandardDeliveryLineTest", "test");
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        // The nested transaction is ended before the transaction goes back to the manager, which
        // is the reverse of the opening order.
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    @Test
    public void linesOfStandardDeliveryAndOfProductList() throws Exception {
        IContractMgr mgr = Main.getBean(IContractMgr.class);
        // The manager returns a raw list, so its elements are cast to StandardDeliveryLine.
        ArrayList sd = mgr.getAllStandardDeliveryLinesForSD(9551L);
        assertEquals(2, sd.size());
        StandardDeliveryLine first = (StandardDeliveryLine) sd.get(0);
        assertEquals(9551L, first.getID());
        assertEquals("Room 1", first.getLocation());
        assertEquals(9551L, first.getProductListPerDistrPoint().getID());
        // amounts per weekday: Monday 5, Thursday 3
        assertEquals(2, first.getAllAmounts().size());
        // The total is the sum of the line's amounts: 5 + 3 = 8.
        assertEquals(8, first.getTotal());
        // by product list per customer: the lines of both distribution points
        assertEquals(3, mgr.getAllStandardDeliveryLinesForPLPC(9551L).size());
    }

    @Test
    public void deliverySchemeOfTheProductSizeAndFinishingMethodOfThePoint() throws Exception {
        // These rows are inserted by this test alone, with 9556x ids kept apart from the class's
        // seed data.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Both product lists per customer share size definition 95561 and finishing method
            // 95561 and differ only in product, 95561 against 95562.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (95561, 95561, 95561, 95561), (95562, 95562, 95561, 95561)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) "
                    + "values (95561, 95561, 95561), (95562, 95562, 95561)");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (95561, 95561)");
            // product 95561 is delivered on scheme 95569, product 95562 of the same point on scheme 95568
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE) "
                    + "values (95561, 95561, 95561, 95569, date '2026-01-01'), (95562, 95561, 95562, 95568, date '2026-01-01')");
        }
        // Product, size definition, finishing method and distribution point are all 95561. Scheme
        // 95569 is on the line of product 95561, so the product argument is what picks it over
        // scheme 95568.
        DeliveryScheme scheme = Main.getBean(IPDStandardDeliveryLine.class)
                .getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(95561L, 95561L, 95561L, 95561L);
        assertEquals(95569L, scheme.getID());
    }
}
