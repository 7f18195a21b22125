package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 delayed even exchange: the delivery scheme with the highest frequency (smallest week
 * interval) among the delivery days of the customer's product line, else among the customer's
 * active delivery schemes. Ids 9860300...
 */
public class HighestFrequencyDeliverySchemeTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The customer row guards the whole setup, so a second run on the same database adds no
        // duplicate rows.
        if (TestServer.query("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = 9860301") == null) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9860301, 9860301, 'Scheme customer')");
            // Each row is id, code and frequency; frequency is the week interval, so 1 is the
            // highest frequency.
            Object[][] schemes = {{9860311L, "W4", 4}, {9860312L, "W2", 2}, {9860313L, "W1", 1}, {9860314L, "W3", 3}};
            for (Object[] s : schemes) {
                TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (?, ?, ?, 0)", s);
            }
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (9860321, 9860301, 9860331, 9860341, 9860351)");
            // the line is delivered on two days with the 4-weekly and the 2-weekly scheme
            TestServer.update("insert into PRODUCTDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID) values (9860321, 9860311, 1)");
            TestServer.update("insert into PRODUCTDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID) values (9860321, 9860312, 3)");
            // the customer delivers weekly (active) and 3-weekly; an inactive weekly line does not count
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9860301, 2, 9860314, 'Y')");
            // The weekly scheme 9860313 is inactive, so the 3-weekly scheme 9860314 is the
            // customer's only active one.
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (9860301, 4, 9860313, 'N')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void productLineSchemesComeBeforeTheCustomerSchemes() throws Exception {
        DeliveryScheme line = mgr.getHighestFreqDelSchemePerCustomerPLPC(9860301L, 9860331L, 9860341L, 9860351L);
        // Among the line's delivery days the 2-weekly scheme beats the 4-weekly one.
        assertEquals(9860312L, line.getID());
        assertEquals(2, line.getFrequency());

        // another size has no delivery days of its own: the customer's active scheme is taken
        DeliveryScheme customer = mgr.getHighestFreqDelSchemePerCustomerPLPC(9860301L, 9860331L, 9860342L, 9860351L);
        // The inactive weekly scheme is passed over even though it is more frequent.
        assertEquals(9860314L, customer.getID());
        assertEquals("W3", customer.getCode());

        // A customer with neither delivery days nor delivery schemes gives null.
        assertNull(mgr.getHighestFreqDelSchemePerCustomerPLPC(9860302L, 9860331L, 9860341L, 9860351L));
    }
}
