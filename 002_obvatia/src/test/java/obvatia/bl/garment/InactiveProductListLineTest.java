package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDProductListPerCustomer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: confirming mounting orders and sales notes, and returning garments to stock, look for the
 * customer's product list line on a date and, when none is active, for an inactive line by passing
 * no date; the lookup without date answers the latest line, active or not; ids 9947201...
 */
public class InactiveProductListLineTest {

    private static IPDProductListPerCustomer pdProductListPerCustomer;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is ended in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        pdProductListPerCustomer = Main.getBean(IPDProductListPerCustomer.class);
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " DATEACTIVE, DATEINACTIVE) values (?, 9947201, 9947201, 9947201, 9947201, ?, ?)";
        // two lines of the product that both ended last year
        TestServer.update(line, 9947201L, Date.valueOf("2024-01-01"), Date.valueOf("2024-07-01"));
        // Both lines ended before today, and this one has the later DATEACTIVE, so the lookup
        // without date is expected to answer it.
        TestServer.update(line, 9947202L, Date.valueOf("2025-01-01"), Date.valueOf("2025-07-01"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void withoutDateTheLatestInactiveLineIsFound() throws Exception {
        // Today lies after both DATEINACTIVE values, so no line is active on the date.
        assertNull(TestServer.inTransaction(() -> pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()),
                9947201L, 9947201L, 9947201L, 9947201L)));
        ProductListPerCustomer inactive = TestServer.inTransaction(() -> pdProductListPerCustomer.getProductListPerCustomer(null,
                9947201L, 9947201L, 9947201L, 9947201L));
        assertEquals(9947202L, inactive.getID());
    }
}
