/*
 * Seeds a customer with one department, one distribution point and a single product-list row for
 * product 8500701, then stores delivery variations through addDeliveryVariationsAndUnrelatedLoan
 * and checks the database directly. A variation for a product off that list must also open an
 * unrelated loan; one for the listed product must not. The setup lives in a nested server session
 * that ends after the class.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a delivery variation entered for a product the customer does not rent is lent as an
 * unrelated loan, through the delivery manager. Customer 8500701 rents product 8500701 only.
 * Ids 8500701...
 */
public class LoanDeliveryVariationTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500701, 8500701, 'Loan variation')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8500701, 8500701, 1, 'Loan dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (8500701, 8500701, 1, 'Loan point')");
        // Size definition and finishing method share id 8500701 with the product; the list row is
        // active from 2020, well before the 2026 deliveries below, so product 8500701 counts as
        // rented.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (8500701, 8500701, 8500701, 8500701, 8500701, DATE '2020-01-01')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds every variation at point 8500701 with the same size, finishing method and dates, so
     * only product, amount and reference differ between calls; the returned id is the stored
     * variation's key.
     */
    private static long add(long productID, int amount, String reference) throws Exception {
        DeliveryVariations dv = new DeliveryVariations();
        dv.setDistributionPoint(new DistributionPoint(8500701));
        dv.setProduct(new Product(productID));
        dv.setSizeDefinition(new SizeDefinition(8500701));
        dv.setFinishingMethod(new FinishingMethod(8500701));
        dv.setDeliveryDate(Date.valueOf("2026-03-04"));
        dv.setEndDate(Date.valueOf("2026-03-18"));
        dv.setAmount(amount);
        dv.setReference(reference);
        return mgr.addDeliveryVariationsAndUnrelatedLoan(dv, 8500701, true);
    }

    /**
     * The job: the variation is stored in both cases; for the product off the customer's list a
     * loan of the delivered amount is opened from the delivery date to the expected return date.
     */
    @Test
    public void productOffTheListIsLent() throws Exception {
        // Product 8500702 is not on the list: the loan is found by customer, product and
        // reference, and by start and expected return dates equal to the variation's 4 and 18
        // March.
        long lent = add(8500702, 6, "FAIR");
        assertEquals(6, ((Number) TestServer.query("select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", lent)).intValue());
        assertEquals(6, ((Number) TestServer.query("select DELIVEREDQTY from UNRELATEDLOAN where CUSTOMER_ID = 8500701 and PRODUCT_ID = 8500702 "
                + "and REFERENCENUMBER = 'FAIR' and STARTDATE = DATE '2026-03-04' and EXPECTEDRETURNDATE = DATE '2026-03-18'")).intValue());

        long rented = add(8500701, 3, "EXTRA");
        assertEquals(3, ((Number) TestServer.query("select AMOUNT from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", rented)).intValue());
        // The listed product must leave no loan row at all.
        assertNull(TestServer.query("select UNRELATEDLOAN_ID from UNRELATEDLOAN where CUSTOMER_ID = 8500701 and PRODUCT_ID = 8500701"));
    }
}
