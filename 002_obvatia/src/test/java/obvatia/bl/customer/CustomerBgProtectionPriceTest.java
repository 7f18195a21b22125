/*
 * Checks which customer budget protection price is in force on a date. Two prices are seeded for
 * the same customer, product, size and price component with different start dates. The lookup goes
 * through the DAL bean inside TestServer.inTransaction, within the nested session opened in
 * startServer.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomerBgProtectionPrice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The budget protection price of a customer's product and size in force on a date; customer
 * 4553201.
 */
public class CustomerBgProtectionPriceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The DAL call below runs inside this session; endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void priceInForceIsFoundWhenAnyPriceIsSearched() throws Exception {
        TestServer.update("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, "
                + "STARTDATE) values (4553231, 4553201, 4553211, 4553221, 1, 3.00, DATE '2026-01-01')");
        TestServer.update("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, "
                + "STARTDATE) values (4553232, 4553201, 4553211, 4553221, 1, 3.50, DATE '2026-06-01')");
        // The lookup date falls after the first start date and before the second. The price in
        // force is therefore 4553231 at 3.00, not the later 3.50, and its start date comes back
        // with it.
        GenericPrice price = TestServer.inTransaction(() -> Main.getBean(IPDCustomerBgProtectionPrice.class)
                .findCustomerBgProtectionPrice(4553201L, 4553211L, 4553221L, Date.valueOf("2026-05-01"), true, true, 1));
        assertEquals(3.00, price.getPrice(), 0.0001);
        assertEquals(Date.valueOf("2026-01-01"), price.getStartDate());
    }
}
