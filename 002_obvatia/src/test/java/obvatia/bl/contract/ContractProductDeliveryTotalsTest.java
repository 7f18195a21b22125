package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 standard delivery lines of a contract product per QM group with their tab total: tab 0 sums
 * the weekday amounts of the active lines, tab 1 the rental quantity of each distribution point
 * line once. Ids 9180101...
 */
public class ContractProductDeliveryTotalsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9180101, 9180101, 'AU8B ward', 1, 9180101)");
        // Contract 9180121 is the contract the CONTRACTCUSTOMER row below also uses, which is how
        // the product reaches the QM group.
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (9180111, 9180121)");
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID) values (9180131, 9180121, 9180101)");
        TestServer.update("insert into CONTRACTCUSTOMERQMGROUP (CONTRACTCUSTOMER_ID, CONTRACTQMGROUP_ID) values (9180131, 9180141)");
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9180111, 9180151)");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                + "values (9180151, 9180101, 9180161, 9180162, 9180163, DATE '2020-01-01')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9180171, 9180101, 1, 'AU8B ward', 'Y')");
        // Two iterations; each point id derives its other ids: standard delivery dp+20 (9180191,
        // 9180192) and point product line dp+10 (9180181, 9180182).
        for (long dp = 9180171; dp <= 9180172; dp++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9180171, ?, 'AU8B point', 'Y')", dp, dp);
            TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", dp + 20, dp);
            // Rental quantity is 5 for the first point's line (9180181) and 3 for the second's
            // (9180182).
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, RENTALQUANTITY) values (?, ?, 9180151, 9180161, 9180162, 9180163, ?)", dp + 10, dp, dp == 9180171 ? 5 : 3);
        }
        // two active lines on point 1's product line, one active and one ended line on point 2's
        line(9180201, 9180191, 9180181, "2099-12-31", 4);
        line(9180202, 9180191, 9180181, "2099-12-31", 6);
        line(9180203, 9180192, 9180182, "2099-12-31", 7);
        // Ended on 2021-12-31; its amount of 100 must stay out of every total.
        line(9180204, 9180192, 9180182, "2021-12-31", 100);
    }

    /**
     * Adds one delivery line active from 2020-01-01 to the given date, with a single amount on
     * DAY_ID 1.
     */
    private static void line(long id, long sd, long plpd, String to, int amount) throws Exception {
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, DATE '2020-01-01', ?)", id, sd, plpd, java.sql.Date.valueOf(to));
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 1, ?)", id, amount);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void amountsTabSumsTheActiveLines() throws Exception {
        ArrayList<StandardDeliveryLine> lines = mgr.getAllStandardDeliveryLinesForContractProduct(9180111L, 0, 9180141L);
        // The three active lines; the ended one is left out.
        assertEquals(3, lines.size());
        // 4 + 6 + 7 = 17, the amounts of the active lines; the ended line's 100 is not counted.
        assertEquals(17, lines.get(0).getTotal());
        // The customer is reached through the line's customer product line.
        assertEquals(9180101L, lines.get(0).getProductListPerCustomer().getCustomer().getID());
    }

    @Test
    public void rentalTabCountsEachPointLineOnce() throws Exception {
        ArrayList<StandardDeliveryLine> lines = mgr.getAllStandardDeliveryLinesForContractProduct(9180111L, 1, 9180141L);
        // One line per point product line, not one per delivery line.
        assertEquals(2, lines.size());
        // 5 + 3 = 8: each point line's rental quantity counts once, although point 1 has two
        // delivery lines.
        assertEquals(8, lines.get(1).getTotal());
    }
}
