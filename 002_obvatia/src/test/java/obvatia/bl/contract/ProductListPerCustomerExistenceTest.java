package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.Date;
import java.util.ArrayList;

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
 * G20 check of a product list line against the customer's other lines of the same product, size
 * and finishing method: 1 none, 2 one overlaps the line's period, 3 only lines outside it; the
 * size star counts only when asked for. A line's converted line starts the day the line ends.
 * Ids 9750400...
 */
public class ProductListPerCustomerExistenceTest {

    private static IContractMgr mgr;

    /**
     * Id of the '*' size definition, read from the database because one may already exist under
     * another id than 9750409.
     */
    private static long star;

    /**
     * Every row belongs to customer 9750401 and product 9750402; a null end date leaves the line
     * open.
     */
    private static void row(long id, long size, long fm, String from, String to) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, 9750401, 9750402, ?, ?, ?, ?)", id, size, fm, Date.valueOf(from), to == null ? null : Date.valueOf(to));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // 9750409 is inserted only when no '*' size exists yet, so an existing one is reused;
        // min() picks one if there are several.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9750409, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9750401, 9750401, 'Existence customer')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9750402, 'PLPCX-COAT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9750403, 'PLPCX-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9750404, 'PLPCX-F')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9750405, 'PLPCX-G')");
        // 9750411 is both a stored row and the id of the checked line, so the check has to skip
        // the line itself to answer 3.
        row(9750411, 9750403, 9750404, "2026-01-01", "2026-07-01");
        // an earlier line ended before the period, its successor starts the day the checked line ends
        row(9750412, 9750403, 9750404, "2025-01-01", "2025-12-31");
        row(9750413, 9750403, 9750404, "2026-07-01", null);
        // the size star line of the other finishing method is open
        row(9750414, star, 9750405, "2020-01-01", null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static ProductListPerCustomer line(long id, long size, long fm) {
        ProductListPerCustomer plpc = new ProductListPerCustomer(id);
        plpc.setCustomer(new Customer(9750401L));
        plpc.setProduct(new Product(9750402L));
        plpc.setSizeDefinition(new SizeDefinition(size));
        plpc.setFinishingMethod(new FinishingMethod(fm));
        plpc.setDateActive(Date.valueOf("2026-01-01"));
        plpc.setDateInactive(Date.valueOf("2026-07-01"));
        return plpc;
    }

    @Test
    public void otherLinesOutsideThePeriodDoNotOverlap() throws Exception {
        ProductListPerCustomer checked = line(9750411L, 9750403L, 9750404L);
        // 9750412 ends 2025-12-31 and 9750413 starts 2026-07-01, both outside
        // 2026-01-01..2026-07-01, so the answer is 3. A line starting on the checked line's end
        // day is not an overlap.
        assertEquals(3, mgr.existsPLPC(checked));
        // The list answer holds the code at index 0 and the checked line object itself at index 1.
        ArrayList answer = mgr.existsProductListPerCustomer(checked);
        assertEquals(3, answer.get(0));
        assertSame(checked, answer.get(1));
        // a new line in the same period overlaps the checked one
        assertEquals(2, mgr.existsPLPC(line(-1L, 9750403L, 9750404L)));
    }

    @Test
    public void sizeStarLineCountsOnlyWhenAsked() throws Exception {
        ProductListPerCustomer other = line(-1L, 9750403L, 9750405L);
        assertEquals(1, mgr.existsPLPC(other));
        assertEquals(1, mgr.existsPLPC(other, false));
        assertEquals(2, mgr.existsPLPC(other, true));
    }

    @Test
    public void convertedLineStartsWhereTheLineEnds() throws Exception {
        assertEquals(9750413L, mgr.existsConvertedPlpc(9750411L).getID());
        // 9750413 is open, so no line starts on its end date and the answer is null.
        assertNull(mgr.existsConvertedPlpc(9750413L));
    }
}
