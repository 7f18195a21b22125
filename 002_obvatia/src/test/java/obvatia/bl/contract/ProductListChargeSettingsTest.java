/*
 * Checks three settings that the contract manager reads or writes for a customer's product list.
 * The first is the merchandise buyout flag, taken from the customer's extra info. The second is a
 * charge-excess value written to a chosen set of lines. The third is the delayed even exchange
 * delivery scheme of one line. Setup inserts its rows only when the first customer is missing, so
 * a database that already holds them is reused. Each test reads its results straight back from the
 * tables through TestServer.query.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 charge settings of a customer's product list: the merchandise buyout flag of the customer,
 * the charge-excess value set on a selection of lines and the delayed even exchange scheme of a
 * line. Ids 9860200...
 */
public class ProductListChargeSettingsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The guard skips every insert below, including the lines and the delivery scheme, when
        // customer 9860201 already exists.
        if (TestServer.query("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = 9860201") == null) {
            for (long c : new long[] {9860201L, 9860202L, 9860203L}) {
                TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Charge customer')", c, c);
            }
            // The first customer gets 'Y' and the second 'N'; the third gets no extra info row at
            // all, which the test reads as no buyout charge.
            TestServer.update("insert into CUSTOMEREXTRAINFO (CUSTOMER_ID, MERCHANDISEBUYOUTCHARGE) values (9860201, 'Y')");
            TestServer.update("insert into CUSTOMEREXTRAINFO (CUSTOMER_ID, MERCHANDISEBUYOUTCHARGE) values (9860202, 'N')");
            for (long p : new long[] {9860211L, 9860212L, 9860213L}) {
                // All three lines start with CHARGEEXCESS 0, so a value of 2 afterwards proves
                // that the update reached a line.
                TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, CHARGEEXCESS) "
                        + "values (?, 9860201, ?, 0)", p, p);
            }
            TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9860221, 'DEE2', 2, 0)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void merchandiseBuyoutComesFromTheCustomerExtraInfo() throws Exception {
        assertTrue(mgr.isMerchandiseBuyoutCharge(9860201L));
        assertFalse(mgr.isMerchandiseBuyoutCharge(9860202L));
        // a customer without extra info does not charge the buyout
        assertFalse(mgr.isMerchandiseBuyoutCharge(9860203L));
    }

    @Test
    public void chargeExcessIsSetOnTheSelectedLinesOnly() throws Exception {
        mgr.updateChargeExcess(2, new ArrayList<Long>(Arrays.asList(9860211L, 9860212L)));
        assertEquals(2, ((Number) TestServer.query("select CHARGEEXCESS from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 9860211")).intValue());
        assertEquals(2, ((Number) TestServer.query("select CHARGEEXCESS from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 9860212")).intValue());
        assertEquals(0, ((Number) TestServer.query("select CHARGEEXCESS from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 9860213")).intValue());
    }

    @Test
    public void deeDeliverySchemeIsSetAndClearedWithoutScheme() throws Exception {
        // Sets the scheme on 9860213, the line left out of the charge-excess update.
        mgr.updateDeeDeliveryScheme(9860213L, 9860221L);
        assertEquals(9860221L, ((Number) TestServer.query("select DEEDELIVERYSCHEME_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 9860213")).longValue());
        // An id of -1 clears the column: the stored value goes back to null, which query returns
        // as null.
        mgr.updateDeeDeliveryScheme(9860213L, -1L);
        assertNull(TestServer.query("select DEEDELIVERYSCHEME_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 9860213"));
    }
}
