/*
 * Exercises saving, finding and deleting the contract's own general wash discounts of discount
 * type 1 for one contract row inserted before the test, inside a nested server session. The
 * discount and find helpers use the same product, size and finishing method ids, so every saved
 * discount matches the lookup line. The assertions combine manager results with direct queries on
 * GENERALDISCOUNTLIST and CONTRACTDISCOUNTLIST. endSession clears the server session's business
 * unit only when setup reported setting it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralWashDiscount;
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
 * G20 the contract's own general wash discounts: the first save makes the contract's general
 * discount list (code of the contract) and its contract discount list over the contract period, a
 * later save adds to the same list; the discount in force on a date is found, and a deleted one
 * gives way to the one before. Ids 8600110...
 */
public class ContractGeneralDiscountsTest {

    private static IContractMgr mgr;
    /**
     * Holds what TestServer.serverSessionBusinessUnit returned, so the business unit is reset to
     * null afterwards only when the flag is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (8600110, 'PRC-DISC', 'Own discounts', DATE '2026-01-01', DATE '2099-12-31')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Builds an unsaved wash discount, flagged 'I', with a given percentage and start date.
     */
    private static GeneralWashDiscount discount(double percentage, String start) {
        GeneralWashDiscount discount = new GeneralWashDiscount();
        discount.setProduct(new Product(8600111L));
        discount.setSizeDefinition(new SizeDefinition(8600112L));
        discount.setFinishingMethod(new FinishingMethod(8600113L));
        discount.setDiscount(percentage);
        discount.setStartDate(Date.valueOf(start));
        discount.setDbFlag('I');
        return discount;
    }

    /**
     * Looks up the discount in force on a date. The date is turned into the long form the manager
     * expects, via ABSUtil.fromDateToLong.
     */
    private static GenericDiscount find(GeneralDiscountList list, String date) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(-1L));
        plpc.setProduct(new Product(8600111L));
        plpc.setSizeDefinition(new SizeDefinition(8600112L));
        plpc.setFinishingMethod(new FinishingMethod(8600113L));
        return mgr.findGeneralContractDiscount(1, list, plpc, ABSUtil.fromDateToLong(Date.valueOf(date)));
    }

    @Test
    public void discountsAreSavedInTheContractsOwnListFoundAndDeleted() throws Exception {
        // The contract object repeats the inserted row's code and dates. The list code PRC-DISC
        // and the list end date 2099-12-31 asserted below match these values.
        Contract contract = new Contract(8600110L);
        contract.setCode("PRC-DISC");
        contract.setDescription("Own discounts");
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2099-12-31"));
        ArrayList<GenericDiscount> first = new ArrayList<GenericDiscount>();
        first.add(discount(5, "2026-01-01"));
        ContractDiscountList cdl = mgr.saveAllGeneralContractDiscounts(1, contract, first);
        long gdlID = cdl.getGeneralDiscountList().getID();
        assertEquals("PRC-DISC", TestServer.query("select CODE from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?", gdlID));
        assertEquals(Date.valueOf("2099-12-31"), TestServer.query("select ENDDATE from CONTRACTDISCOUNTLIST where CONTRACT_ID = 8600110 and GENERALDISCOUNTLIST_ID = ?", gdlID));

        ArrayList<GenericDiscount> second = new ArrayList<GenericDiscount>();
        GeneralWashDiscount later = discount(8, "2026-09-01");
        second.add(later);
        // The second save reuses the same contract discount list instead of adding one, so the
        // table keeps a single row for the contract.
        assertEquals(cdl.getID(), mgr.saveAllGeneralContractDiscounts(1, contract, second).getID());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTDISCOUNTLIST where CONTRACT_ID = 8600110")).longValue());

        GeneralDiscountList list = new GeneralDiscountList(gdlID);
        // On 2026-06-01 only the 5% discount from January has started. On 2026-10-01 the 8%
        // discount from September applies. On 2025-10-01 nothing has started, so the lookup
        // returns null.
        assertEquals(5.0, find(list, "2026-06-01").getDiscount(), 0.0001);
        assertEquals(8.0, find(list, "2026-10-01").getDiscount(), 0.0001);
        assertNull(find(list, "2025-10-01"));

        mgr.deleteGeneralPriceDiscount(1, later, false);
        // After the 8% discount is deleted, the same October date falls back to the earlier 5%
        // discount.
        assertEquals(5.0, find(list, "2026-10-01").getDiscount(), 0.0001);
    }
}
