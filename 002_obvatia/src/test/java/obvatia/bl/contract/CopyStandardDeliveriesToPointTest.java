package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the customer's product list copied to a new consumption point as standard deliveries
 * (copyFromProductListPerCustomer): each product, size and finishing method gets a product line at
 * the end of the point's count order and a line in the point's standard delivery with the
 * customer's delivery scheme; the star size, and delayed even exchange products when not asked
 * for, are left out. Ids 8700051...
 */
public class CopyStandardDeliveriesToPointTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8700051, 8700051, 'Copy customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700051, 8700051)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700052, 8700051)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (8700052, 8700052, 1)");
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8700051, 'C87A', 1, 1)");
        // The customer's scheme for day 2, which the copied delivery line has to carry.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (8700051, 2, 8700051, 'Y')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (8700051, 'CF87')");
        String size = "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)";
        TestServer.update(size, 8700051, "CM87");
        // The star size '*', which the copy leaves out.
        TestServer.update(size, 8700052, "*");
        String product = "insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)";
        // The parameters are line id, product, size and the delayed even exchange flag. Customer,
        // finishing method and start date are fixed.
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DELAYEDEVENEXCHANGE) values (?, 8700051, ?, ?, 8700051, DATE '2020-01-01', ?)";
        // a towel of size CM87, a sheet of every size (*) and a mop delivered by delayed even exchange
        TestServer.update(product, 8700051, "CP87TOWEL");
        TestServer.update(product, 8700052, "CP87SHEET");
        TestServer.update(product, 8700053, "CP87MOP");
        TestServer.update(line, 8700051, 8700051, 8700051, 0);
        TestServer.update(line, 8700052, 8700052, 8700052, 0);
        // The mop is flagged for delayed even exchange, so this copy leaves it out.
        TestServer.update(line, 8700053, 8700053, 8700051, 1);
        // the point already counts another product first
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) "
                + "values (8700059, 8700052, 8700059, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void productListBecomesTheStandardDeliveryOfThePoint() throws Exception {
        mgr.copyFromProductListPerCustomer(new CallbackObject("stddel-copy"), 8700052L, 8700051L, false);
        String log = String.join("\n", CallbackManager.getInstance().getCallbackObjectUpdate("stddel-copy", 0, false).getMessages(0));

        String plpd = "select %s from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 8700052 and PRODUCT_ID = ?";
        assertEquals(2L, number(String.format(plpd, "COUNTSEQUENCE"), 8700051));
        // The new point line refers back to the customer line it came from.
        assertEquals(8700051L, number(String.format(plpd, "PRODUCTLISTPERCUSTOMER_ID"), 8700051));
        assertEquals(1L, number("select count(*) from STANDARDDELIVERYLINE L join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = "
                + "L.PRODUCTLISTPERDISTRIBPOINT_ID where L.STANDARDDELIVERY_ID = 8700052 and P.PRODUCT_ID = 8700051 and L.DELIVERYSCHEME_ID = 8700051"));
        // neither the star size nor the delayed even exchange product
        assertEquals(-1L, number(String.format(plpd, "PRODUCTLISTPERDISTRIBPOINT_ID"), 8700052));
        assertEquals(-1L, number(String.format(plpd, "PRODUCTLISTPERDISTRIBPOINT_ID"), 8700053));
        // The closing number in the log is 1, because only the towel was copied.
        assertTrue(log, log.endsWith(" 1"));
    }
}
