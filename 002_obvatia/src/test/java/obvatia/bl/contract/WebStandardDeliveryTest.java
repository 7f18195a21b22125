/*
 * Builds one customer with a department, distribution point and standard delivery holding two
 * products, then reads that delivery through the contract manager's web method and compares the
 * product codes of its lines. startServer creates the parent rows first, then product adds each
 * product's customer and distribution-point list rows plus one line. codes loads the delivery once
 * per norm-stock flag and returns the codes of its lines, sorted.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a standard delivery as the web shows it: its lines running today, under the customer's own
 * code of the product; asked for the norm stock only, the lines of norm-stock products (ordering
 * method 1), one per product line of the distribution point. Ids 9070700...
 */
public class WebStandardDeliveryTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070701, 9070701, 'Web customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9070702, 9070701, 1)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9070703, 9070702)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9070704, 9070703)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9070706, 'WSD-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9070707, 'WSD-F')");
        // product P is norm stock at the point (two lines of its product line), product Q is ordered
        product(9070705, "WSD-P", "CUST-77", 1);
        // Q has no custom code, so its line is expected under the product's own code WSD-Q.
        product(9070715, "WSD-Q", null, 2);
        // A second line on P's distribution-point row 9070712 (9070705 + 7); with the line product
        // already made, P has two lines, which the full list shows twice and the norm-stock list
        // once.
        line(9070714, 9070712);
    }

    private static void product(long product, String code, String customCode, int orderingMethod) throws Exception {
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", product, code);
        // Ids follow from the product id: +6 customer list row, +7 distribution-point row, +8
        // line, so P gets 9070711, 9070712, 9070713 and Q gets 9070721, 9070722, 9070723; the
        // extra line's 9070714 falls between them.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, CUSTOMCODE) values (?, 9070701, ?, 9070706, 9070707, DATE '2020-01-01', ?)", product + 6, product, customCode);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ORDERINGMETHOD) values (?, 9070703, ?, ?, 9070706, 9070707, ?)", product + 7, product + 6, product, orderingMethod);
        line(product + 8, product + 7);
    }

    private static void line(long id, long plpd) throws Exception {
        // DATEACTIVE in 2020 with no end date makes each line one that runs today.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                + "values (?, 9070704, ?, DATE '2020-01-01')", id, plpd);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void normStockLinesUnderTheCustomersCode() throws Exception {
        assertEquals(List.of("CUST-77", "CUST-77", "WSD-Q"), codes(false));
        assertEquals(List.of("CUST-77"), codes(true));
    }

    private static List<String> codes(boolean onlyForNormStock) throws Exception {
        StandardDelivery sd = (StandardDelivery) mgr.getStandardDeliveryMinInfoForWeb(9070704L, 1L, onlyForNormStock);
        List<String> codes = new ArrayList<>();
        for (Object o : sd.getAllStandardDeliveryHistories()) {
            codes.add(((StandardDeliveryLine) o).getProductListPerDistrPoint().getProduct().getCode());
        }
        // A null comparator sorts by natural order, so the assertions do not depend on the order
        // the delivery returns its lines.
        codes.sort(null);
        return codes;
    }
}
