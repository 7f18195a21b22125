package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: whose stock a work order of a customer's product is approved against (the work order
 * approval asks the customer service): -1 unless the customer's running product line is customer
 * related; then by the customer's CUSTOMERRELATED the customer itself (1), its debtor (2) or its
 * master account (3). Customers 9740301-9740303 (CUSTOMERRELATED 1-3) with debtor 9740311 and
 * master account 9740312, product 9740301 (size 9740301, finishing method 9740301) customer related,
 * product 9740302 not.
 */
public class WorkOrderRelatedCustomerTest {

    private static CustomerService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(CustomerService.class);
        // Customer 9740300 + related gets CUSTOMERRELATED = related, and all three share debtor
        // 9740311 and master account 9740312, so the returned id alone shows which case applied.
        for (int related = 1; related <= 3; related++) {
            long customer = 9740300 + related;
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CUSTOMERRELATED, DEBTOR_ID, MASTERACCOUNT_ID) values (?, ?, "
                    + "'Related customer', ?, 9740311, 9740312)", customer, customer, related);
            // Two lines per customer, with ids customer * 10 + product (for example 97403011 and
            // 97403012), running 2020-01-01 to 2099-12-31; only product 9740301 is customer
            // related ('Y').
            for (int product = 1; product <= 2; product++) {
                TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, CUSTOMERRELATED) values (?, ?, ?, 9740301, 9740301, ?, ?, ?)", customer * 10 + product,
                        customer, 9740300 + product, Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"), product == 1 ? "Y" : "N");
            }
        }
        // a line of the related product that has ended does not count
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE, CUSTOMERRELATED) values (97403013, 9740301, 9740303, 9740301, 9740301, ?, ?, 'Y')", Date.valueOf("2019-01-01"),
                Date.valueOf("2020-01-01"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Size and finishing method 9740301 match the inserted lines; the call runs in its own
     * transaction.
     */
    private static long related(long customer, long product) throws Exception {
        return TestServer.inTransaction(() -> Long.valueOf(service.getWOCustomerRelatedID(new Customer(customer), product, 9740301, 9740301))).longValue();
    }

    @Test
    public void customerRelatedProductsGoToTheCustomerItsDebtorOrItsMasterAccount() throws Exception {
        // CUSTOMERRELATED 1 gives the customer itself, 2 its debtor, 3 its master account.
        assertEquals(9740301L, related(9740301, 9740301));
        assertEquals(9740311L, related(9740302, 9740301));
        assertEquals(9740312L, related(9740303, 9740301));
    }

    @Test
    public void productsNotCustomerRelatedOrNotRunningGiveNoCustomer() throws Exception {
        // Product 9740302's line is 'N', so there is no related customer even though the line is
        // running.
        assertEquals(-1L, related(9740302, 9740302));
        // Product 9740303's line is 'Y' but ended 2020-01-01, so it gives -1 too.
        assertEquals(-1L, related(9740301, 9740303));
    }
}
