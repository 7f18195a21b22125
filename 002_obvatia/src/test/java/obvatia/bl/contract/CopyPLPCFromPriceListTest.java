/*
 * Checks, against the test server's database, that the contract manager's copy from a general
 * price list adds product list lines for a customer. The class setup starts the server, opens a
 * nested session on the server session and fetches the manager bean. The single test seeds a
 * customer, a size, a finishing method, four products, their general prices and one line already
 * on the contract. It then calls the copy twice and checks the customer's product list rows
 * through a shared count helper.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the contract screen copies a general price list to the customer's product list through
 * the contract manager: every product, size and finishing method priced by the list on the start
 * date gets a product list line from that date; ids 91501xx.
 */
public class CopyPLPCFromPriceListTest {

    /**
     * Shared id base: the customer, size, finishing method and price list all reuse it, and
     * products and prices run from ID to ID + 3, so every seeded row stays within one id block.
     */
    private static final long ID = 9150101;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before a nested session can be opened on its server session and
        // before the bean lookup below.
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts the customer product list rows matching the given SQL condition; the params fill its
     * placeholders in order, and count(*) comes back as a Number that is widened to long.
     */
    private static long count(String where, Object... params) throws Exception {
        return ((Number) TestServer.query("select count(*) from PRODUCTLISTPERCUSTOMER where " + where, params)).longValue();
    }

    @Test
    public void pricedProductsAreCopiedOnceFromTheStartDate() throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Price list customer', ?, 1)",
                ID, ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'CPL')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'CPL')", ID);
        for (long p = ID; p <= ID + 3; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Price list article')", p, "CP" + p);
        }
        // ID: wash price; ID + 1: rent price; ID + 2: price ended before the start date; ID + 3: already on the contract
        TestServer.update("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "PRICE, STARTDATE) values (?, ?, ?, ?, ?, 1.5, DATE '2026-01-01')", ID, ID, ID, ID, ID);
        TestServer.update("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "PRICE, STARTDATE) values (?, ?, ?, ?, ?, 2.5, DATE '2026-01-01')", ID, ID, ID + 1, ID, ID);
        TestServer.update("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "PRICE, STARTDATE, ENDDATE) values (?, ?, ?, ?, ?, 1, DATE '2026-01-01', DATE '2026-02-01')", ID + 2, ID, ID + 2, ID, ID);
        TestServer.update("insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "PRICE, STARTDATE) values (?, ?, ?, ?, ?, 1, DATE '2026-01-01')", ID + 3, ID, ID + 3, ID, ID);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, BILLINGMETHOD, INVENTORYBILLINGTYPE) values (?, ?, ?, ?, ?, DATE '2025-01-01', 1, 0)", ID + 3, ID, ID + 3, ID, ID);

        Date start = Date.valueOf("2026-03-01");
        // The start date is passed in the long form the manager takes, converted from the SQL date
        // by ABSUtil.
        mgr.copyPLPCFromPriceList(ID, ID, ABSUtil.fromDateToLong(start));

        // Only the wash-priced product ID and the rent-priced product ID + 1 must each get exactly
        // one open line, starting on the start date with the shared size and finishing method.
        for (long p = ID; p <= ID + 1; p++) {
            assertEquals(1, count("CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE = ? "
                    + "and DATEINACTIVE is null", ID, p, ID, ID, start));
        }
        // Product ID + 2 has a price that ended before the start date, so it gets no line.
        assertEquals(0, count("CUSTOMER_ID = ? and PRODUCT_ID = ?", ID, ID + 2));
        // Product ID + 3 keeps only its earlier line; a count of 1 shows that no second line was
        // added for it.
        assertEquals(1, count("CUSTOMER_ID = ? and PRODUCT_ID = ?", ID, ID + 3));

        // copying again adds nothing: the products are on the contract now
        mgr.copyPLPCFromPriceList(ID, ID, ABSUtil.fromDateToLong(start));
        // There are three rows in all: the two copied lines plus the line already there. A second
        // copy that added lines again would push this count above 3.
        assertEquals(3, count("CUSTOMER_ID = ?", ID));
    }
}
