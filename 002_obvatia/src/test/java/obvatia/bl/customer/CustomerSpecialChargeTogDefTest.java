/*
 * Checks that the billing manager's generic child load fills a customer special charge turnover
 * group split from the database when given only its key references. Two split rows of customer
 * 4530101 and special charge 4530121 differ only by turnover group, one with 40 percent and one
 * with 60. The object built for turnover group 4530112 must come back with 60 and keep its keys.
 * The server and a nested server session are set up once for the class.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The turnover group split of a customer's special charge, loaded by its three keys through a
 * manager's generic child load; customer 4530101.
 */
public class CustomerSpecialChargeTogDefTest {

    private static IBillingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IBillingMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void oneSplitRowIsLoadedByCustomerSpecialChargeAndTurnoverGroup() throws Exception {
        TestServer.update("insert into CUSTOMERSPECIALCHARGETOGDEF (CUSTOMER_ID, TURNOVERGROUP_ID, SPECIALCHARGE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (4530101, 4530111, 4530121, 40, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CUSTOMERSPECIALCHARGETOGDEF (CUSTOMER_ID, TURNOVERGROUP_ID, SPECIALCHARGE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (4530101, 4530112, 4530121, 60, 1, CURRENT_TIMESTAMP)");
        // The id passed to the constructor is the customer's id, and the customer is also set as a
        // reference on the next line.
        CustomerSpecialChargeTogDef split = new CustomerSpecialChargeTogDef(4530101L);
        split.setCustomer(new Customer(4530101L));
        split.setSpecialCharge(new SpecialCharge(4530121L));
        // The turnover group is the only key that differs between the two inserted rows, so
        // getting 60 back rather than 40 shows the load matched on it.
        split.setTurnoverGroup(new TurnoverGroup(4530112L));
        mgr.genericChildLoad(split, CustomerSpecialChargeTogDef.class);
        // The percentage is a double, so it is compared with a tolerance of 0.001.
        assertEquals(60.0, split.getPercentage(), 0.001);
        assertEquals(4530112L, split.getTurnoverGroup().getID());
        assertEquals(4530121L, split.getSpecialCharge().getID());
    }
}
