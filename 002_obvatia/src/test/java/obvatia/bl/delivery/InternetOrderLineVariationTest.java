/*
 * Calls StockCountingService.setDelVarFromInternetOrderLine directly on an in-memory order, order
 * line and delivery variation; the database holds only the point product line and its norm
 * amounts. The helper builds the objects for point 9670711 and article 9670701 on a Thursday, runs
 * the call in a transaction and returns the resulting amount. It also hands the line back so a
 * test can read the minimum stock the call sets.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * G13 an internet order line sets the delivery variation of its article: a count (line type 1)
 * tops the stock up to the norm stock of the order's weekday (Thursday 2026-11-12: 20 of article
 * 9670701 at point 9670711), an order line adds its quantity (a fixed one replaces the amount), a
 * cancelled line (status -1) sets the variation to 0. Ids 9670700...
 */
public class InternetOrderLineVariationTest {

    private static StockCountingService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(StockCountingService.class);
        // Ties point 9670711 to the product, size and finishing method ids the helper sets on each
        // line.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                + "FINISHINGMETHOD_ID) values (9670721, 9670711, 9670701, 9670702, 9670703)");
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9670731, 9670721, 4, 20)");
        // A second weekday with a different norm (35), so reading the wrong day would change the
        // count result.
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9670732, 9670721, 5, 35)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * type 1 is a count and 2 an order line; status -1 cancels; oldAmount is the variation's
     * amount before the call; line[0] receives the built line.
     */
    private static int amount(int type, int status, boolean fixed, int quantity, int oldAmount, InternetOrderLine[] line) throws Exception {
        InternetOrder order = new InternetOrder();
        order.setDistributionPoint(new DistributionPoint(9670711L));
        order.setDate(Date.valueOf("2026-11-12"));
        InternetOrderLine ioLine = new InternetOrderLine();
        ioLine.setProduct(new Product(9670701L));
        ioLine.setSizeDefinition(new SizeDefinition(9670702L));
        ioLine.setFinishingMethod(new FinishingMethod(9670703L));
        ioLine.setType(type);
        ioLine.setStatus(status);
        ioLine.setFixedAmount(fixed);
        ioLine.setQuantity(quantity);
        DeliveryVariations delVar = new DeliveryVariations();
        delVar.setAmount(oldAmount);
        // The call runs inside a transaction; the lambda returns null because inTransaction
        // expects a value.
        TestServer.inTransaction(() -> {
            service.setDelVarFromInternetOrderLine(delVar, order, ioLine, false);
            return null;
        });
        line[0] = ioLine;
        // Every call checks that the line's fixed flag is copied onto the variation.
        assertEquals(fixed, delVar.isFixedAmount());
        return delVar.getAmount();
    }

    @Test
    public void countTopsUpToTheNormOfTheWeekday() throws Exception {
        InternetOrderLine[] line = new InternetOrderLine[1];
        // 12 counted of a norm of 20 on Thursdays: 8 more
        assertEquals(8, amount(1, 0, false, 12, 0, line));
        // A count sets the line's minimum stock to the weekday norm.
        assertEquals(20, line[0].getMinStock());
        // A cancelled count gives 0 even with a previous amount of 5.
        assertEquals(0, amount(1, -1, false, 12, 5, line));
    }

    @Test
    public void orderLineAddsOrReplaces() throws Exception {
        InternetOrderLine[] line = new InternetOrderLine[1];
        // Added to the previous amount: 5 + 4 = 9.
        assertEquals(9, amount(2, 0, false, 4, 5, line));
        // An order line does not set a minimum stock.
        assertEquals(0, line[0].getMinStock());
        // Fixed: 4 replaces 5 instead of adding to it.
        assertEquals(4, amount(2, 0, true, 4, 5, line));
        // Cancelled order line: 0, not 5 + 4.
        assertEquals(0, amount(2, -1, false, 4, 5, line));
        assertTrue(line[0].getMinStock() == 0);
    }
}
