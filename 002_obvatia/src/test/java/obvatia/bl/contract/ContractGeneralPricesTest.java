/*
 * Exercises saving the contract's own general replacement prices of price type 3, then finding
 * them by product size. Setup inserts a contract and two sizes, and makes sure a star size exists.
 * The price helper builds unsaved prices for one product, and the line helper builds matching
 * lookup lines. Two saves must land in the same general price list and contract price list. The
 * lookups then check the fallback from a size without its own line to the star size, and the list
 * of prices from a date on.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract's own general prices: the first save makes the contract's own general price
 * list (code of the contract) and its contract price list, a later save adds to that same list;
 * the contract price of a product size is its own line, else the line of the star size, and the
 * general price lookup lists the prices from a date on. Ids 8600020...
 */
public class ContractGeneralPricesTest {

    private static IContractMgr mgr;
    /**
     * Id of the star size. It may be a row already present in the database rather than the one
     * inserted here.
     */
    private static long star;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (8600020, 'PRC-OWN', 'Own prices', DATE '2026-01-01', DATE '2099-12-31')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (8600022, 'PRC-M')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (8600023, 'PRC-L')");
        // Inserts a star size only when none exists, so the insert cannot clash with an existing
        // one.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 8600024, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // Takes the lowest id among sizes with code '*', which works whether setup inserted the
        // row or found one.
        star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static GeneralReplacementPrice price(long sizeID, double amount, String start) {
        GeneralReplacementPrice price = new GeneralReplacementPrice();
        price.setProduct(new Product(8600021L));
        price.setSizeDefinition(new SizeDefinition(sizeID));
        price.setPrice(amount);
        price.setStartDate(Date.valueOf(start));
        price.setDbFlag('I');
        return price;
    }

    private static ProductListPerCustomer line(long sizeID) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(-1L));
        plpc.setProduct(new Product(8600021L));
        plpc.setSizeDefinition(new SizeDefinition(sizeID));
        return plpc;
    }

    @Test
    public void contractPricesAreSavedInTheContractsOwnListAndFound() throws Exception {
        Contract contract = new Contract(8600020L);
        contract.setCode("PRC-OWN");
        contract.setDescription("Own prices");
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2099-12-31"));
        ArrayList<GenericPrice> first = new ArrayList<GenericPrice>();
        first.add(price(star, 10.0, "2026-01-01"));
        ContractPriceList cpl = mgr.saveAllGeneralContractPrices(3, contract, first);
        long gplID = cpl.getGeneralPriceList().getID();
        // The query also filters on PRICETYPE 3 and USAGE 1, so the assertion fails unless the
        // created list has both values.
        assertEquals("PRC-OWN", TestServer.query("select CODE from GENERALPRICELIST where GENERALPRICELIST_ID = ? and PRICETYPE = 3 and USAGE = 1", gplID));
        assertEquals("Y", TestServer.query("select AGREED from CONTRACTPRICELIST where CONTRACT_ID = 8600020 and GENERALPRICELIST_ID = ?", gplID));

        ArrayList<GenericPrice> second = new ArrayList<GenericPrice>();
        second.add(price(8600022L, 12.0, "2026-01-01"));
        second.add(price(8600022L, 13.5, "2027-01-01"));
        ContractPriceList again = mgr.saveAllGeneralContractPrices(3, contract, second);
        assertEquals(cpl.getID(), again.getID());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTPRICELIST where CONTRACT_ID = 8600020")).longValue());
        // Three price rows: the star price of 10, plus 12 and 13.5 for size M.
        assertEquals(3L, ((Number) TestServer.query("select count(*) from GENERALREPLACEMENTPRICE where GENERALPRICELIST_ID = ?", gplID)).longValue());

        GeneralPriceList gpl = new GeneralPriceList(gplID);
        long june = ABSUtil.fromDateToLong(Date.valueOf("2026-06-01"));
        // In June 2026 size M has its own line at 12. The 13.5 price only starts in 2027.
        assertEquals("own size line", 12.0, mgr.findGeneralContractPrice(3, gpl, line(8600022L), june).getPrice(), 0.0001);
        // Size L has no line of its own, so the lookup falls back to the star size line at 10.
        assertEquals("star size line", 10.0, mgr.findGeneralContractPrice(3, gpl, line(8600023L), june).getPrice(), 0.0001);
        assertNull("no price before the start", mgr.findGeneralContractPrice(3, gpl, line(8600022L), ABSUtil.fromDateToLong(Date.valueOf("2025-06-01"))));

        // from June 2026 on: the price in force then and the later one
        ArrayList<?> prices = mgr.findGeneralPrice(3, gpl, line(8600022L), june);
        // The prices are summed so the check does not depend on the order they come back in: 12 +
        // 13.5 = 25.5.
        double sum = 0;
        for (Object o : prices) {
            sum += ((GenericPrice) o).getPrice();
        }
        assertEquals(2, prices.size());
        assertEquals(25.5, sum, 0.0001);
    }
}
