package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: the finishing methods a client of a residential customer may get for a product, by the
 * customer's client filter (1: finishing methods per client, 2: product and finishing methods per
 * client with the standard product as fallback). Customers 9740001 (filter 1) and 9740002/9740003
 * (filter 2), product 9740001, finishing methods 9740001-9740003 (codes BILA, BILB, BILC).
 */
public class ClientFilterFinishingMethodsTest {

    private static final long PRODUCT = 9740001;
    private static ProductService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ProductService.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'BILP')", PRODUCT);
        // One finishing method, customer and client pair per i. Customer 9740001 gets filter 1,
        // and 9740002 and 9740003 get filter 2.
        for (int i = 1; i <= 3; i++) {
            // i = 1..3 gives codes BILA, BILB and BILC for ids 9740001..9740003.
            TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (?, ?, 'Y')", 9740000 + i, "BIL" + (char) ('A' + i - 1));
            long customer = 9740000 + i;
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Client filter customer')", customer, customer);
            TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CLIENTFILTERASSIGNPRODUCT) values (?, ?)", customer, i == 1 ? 1 : 2);
            // clients 97400x1 (with own rows) and 97400x2 (without) of each customer
            TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID) values (?, ?), (?, ?)", customer * 10 + 1, customer, customer * 10 + 2, customer);
            // the customer rents the product with finishing methods A (marked standard for customer 2) and B
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                    + "DATEINACTIVE, CLIENTFILTERSTANDARDPRODUCTFM) values (?, ?, ?, 9740001, ?, ?, ?), (?, ?, ?, 9740002, ?, ?, 0)", customer * 10 + 1,
                    customer, PRODUCT, Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"), i == 2 ? 1 : 0, customer * 10 + 2, customer, PRODUCT,
                    Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        }
        // Client 97400011 of the filter 1 customer has only B of its own, so it gets BILB and not
        // BILA.
        TestServer.update("insert into CLIENTFINISHINGMETHOD (CLIENT_ID, FINISHINGMETHOD_ID) values (97400011, 9740002)");
        // Client 97400021 gets C, which is not on its customer's product list, and the test
        // expects it anyway.
        TestServer.update("insert into CLIENTPRODFINISHINGMETHOD (CLIENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID) values (97400021, ?, 9740003)", PRODUCT);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<String> codes(long customer, long client) throws Exception {
        long language = AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
        // The service call runs inside a transaction opened by the test server.
        List<FinishingMethod> methods = TestServer.inTransaction(() -> service.getFinishingMethodsPerProductForClientFilter(customer, PRODUCT, language,
                client));
        List<String> codes = new ArrayList<String>();
        for (FinishingMethod fm : methods) {
            codes.add(fm.getCode());
        }
        return codes;
    }

    /** Filter 1: a client with finishing methods of its own gets those on the product list; another client all of the list. */
    @Test
    public void finishingMethodsPerClient() throws Exception {
        assertEquals(List.of("BILB"), codes(9740001, 97400011));
        assertEquals(List.of("BILA", "BILB"), codes(9740001, 97400012));
    }

    /**
     * Filter 2: a client with product finishing methods of its own gets those; another client gets
     * the finishing method of the customer's standard product; without a standard product it is refused.
     */
    @Test
    public void productFinishingMethodsPerClientFallBackToTheStandardProduct() throws Exception {
        assertEquals(List.of("BILC"), codes(9740002, 97400021));
        assertEquals(List.of("BILA"), codes(9740002, 97400022));
        try {
            // Customer 9740003 has filter 2 and no standard product, and client 97400032 has no
            // rows of its own, so an exception is expected.
            codes(9740003, 97400032);
            fail("a client without finishing methods of a customer without standard product got some");
        } catch (ServerArchipelException expected) {
            // no standard product finishing method
        }
    }
}
