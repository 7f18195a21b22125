/*
 * Tests findGeneralDiscount for a customer product line built in memory from ids alone. Setup
 * creates discount list 9850060 with three discounts for finishing method 9850063, starting in
 * 2019, 2026 and 2099. It adds one discount for finishing method 9850068 on the same product and
 * size. The test asks at 2026-06-01 and expects exactly the three discounts of its own finishing
 * method.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the general wash discounts a contract product gets from a discount list: every discount of
 * its product, size and finishing method, the one in force and the ones that follow, also those
 * it replaced, but none of another finishing method of the product. Ids 9850060...
 */
public class ContractProductWashDiscountsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into GENERALDISCOUNTLIST (GENERALDISCOUNTLIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (9850060, 'CPWD', 'Wash discounts', 1, 'Y')");
        // Parameters are the discount id, finishing method, discount value and start date; product
        // 9850061 and size 9850062 are fixed.
        String discount = "insert into GENERALWASHDISCOUNT (GENERALWASHDISCOUNT_ID, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISCOUNT, STARTDATE) "
                + "values (?, 9850060, 9850061, 9850062, ?, ?, ?)";
        // The 2019 discount of 3.0 comes before the 2026 one, yet it is still expected in the
        // result.
        TestServer.update(discount, 9850064, 9850063, 3.0, Date.valueOf("2019-01-01"));
        TestServer.update(discount, 9850065, 9850063, 5.0, Date.valueOf("2026-01-01"));
        // Starts after the asked date but must be returned as one that follows.
        TestServer.update(discount, 9850066, 9850063, 7.0, Date.valueOf("2099-01-01"));
        // Same product and size with another finishing method; its 9.0 must not appear.
        TestServer.update(discount, 9850067, 9850068, 9.0, Date.valueOf("2026-01-01"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void allWashDiscountsOfTheContractProduct() throws Exception {
        // Only the ids the lookup needs are set; the line is never stored.
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(9850069L));
        plpc.setProduct(new Product(9850061L));
        plpc.setSizeDefinition(new SizeDefinition(9850062L));
        plpc.setFinishingMethod(new FinishingMethod(9850063L));

        ArrayList<GenericDiscount> discounts = mgr.findGeneralDiscount(1, new GeneralDiscountList(9850060L), plpc,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-01")));
        List<Double> values = new ArrayList<Double>();
        for (GenericDiscount discount : discounts) {
            values.add(discount.getDiscount());
        }
        // Sorts by natural order, so the assertion does not depend on the order the manager
        // returns.
        values.sort(null);
        assertEquals(Arrays.asList(3.0, 5.0, 7.0), values);
    }
}
