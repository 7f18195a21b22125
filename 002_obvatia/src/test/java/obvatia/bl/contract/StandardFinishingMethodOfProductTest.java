package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: a customer has one standard line per product for the client filter on standard product
 * and finishing method: a product list line added as the standard takes the mark from the
 * product's running standard line. Ids 8700101...
 */
public class StandardFinishingMethodOfProductTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // A null DATEINACTIVE means the line is running. CLIENTFILTERSTANDARDPRODUCTFM 1 marks the
        // product's standard line.
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE, CLIENTFILTERSTANDARDPRODUCTFM) values (?, 8700101, ?, 8700101, ?, DATE '2020-01-01', ?, ?)";
        // the standard of product 8700101 is finished with method 8700101; an ended line of it was the standard before
        TestServer.update(line, 8700101, 8700101, 8700101, null, 1);
        // Ended on 2021-01-01, long before the new line's 2026-01-05.
        TestServer.update(line, 8700102, 8700101, 8700103, Date.valueOf("2021-01-01"), 1);
        // product 8700102 has a standard line too
        TestServer.update(line, 8700103, 8700102, 8700101, null, 1);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static int mark(long id) throws Exception {
        return ((Number) TestServer.query("select CLIENTFILTERSTANDARDPRODUCTFM from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id)).intValue();
    }

    @Test
    public void newStandardLineTakesTheMarkOfTheRunningOne() throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(8700101L));
        plpc.setProduct(new Product(8700101L));
        plpc.setSizeDefinition(new SizeDefinition(8700101L));
        // A finishing method other than the running standard's 8700101, so a new line is made
        // rather than the old one reused.
        plpc.setFinishingMethod(new FinishingMethod(8700102L));
        plpc.setDateActive(Date.valueOf("2026-01-05"));
        plpc.setClientFilterStandardProductFm(1);
        long id = mgr.addProductListPerCustomer(plpc, false);

        // The new line keeps the mark and the running standard 8700101 loses it, which leaves one
        // standard line for the product.
        assertEquals(1, mark(id));
        assertEquals(0, mark(8700101L));
        // an ended line and another product's standard keep theirs
        assertEquals(1, mark(8700102L));
        // Product 8700102's standard is a different product, so it keeps its mark.
        assertEquals(1, mark(8700103L));
    }
}
