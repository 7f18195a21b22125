/*
 * Checks how the contract manager creates, prices, reloads and partly deletes an emblem template,
 * and which default price a standard inventory line shows. Both tests share one nested server
 * session and one manager bean, opened in startServer and closed in endSession, plus fixture rows
 * inserted once: a contract, a contract price of 4 and a product. The count and sql helpers come
 * from ContractBrandTest. The line and price helpers build new objects flagged 'I', and the
 * generic create, update and save calls are then expected to insert them.
 */
package obvatia.bl.contract;

import static obvatia.bl.contract.ContractBrandTest.count;
import static obvatia.bl.contract.ContractBrandTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 emblem templates of a contract: a template with its emblem lines and its prices is made,
 * its lines get their own prices, and loaded again it adds up its emblems; the default prices of a
 * standard inventory line of a contract wearer function. Through the contract manager in a server
 * session. Ids 4301000..., codes C4*.
 */
public class ContractEmblemTemplateTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        ContractBrandTest.inBusinessUnit();
        // The category 1 price of 4 on this contract is the value the first test later expects as
        // the template's preparation charge.
        sql("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (4301001, 'C4EM', 'Emblem contract')",
                "insert into CONTRACTPRICE (CONTRACTPRICE_ID, CONTRACT_ID, CATEGORY, PRICETYPE, STARTDATE, PRICE) values (4301002, 4301001, 1, 0, DATE '2020-01-01', 4)",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (4301003, 'C4SHIRT')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds an unsaved emblem line. Its quantity per garment later multiplies the line's price in
     * the template total.
     */
    private static ContractEmbTempLine line(String description, int qty) {
        ContractEmbTempLine line = new ContractEmbTempLine();
        line.setDescription(description);
        line.setQtyPerGarment(qty);
        line.setDbFlag('I');
        return line;
    }

    /**
     * Generic over GenericPrice subtypes, so one helper fills template prices, line prices and
     * default inventory prices. It returns the same object so it can be used inline in
     * Arrays.asList.
     */
    private static <T extends obvatia.bl.customer.GenericPrice> T price(T price, double value, String startDate) {
        price.setPrice(value);
        price.setStartDate(Date.valueOf(startDate));
        price.setDbFlag('I');
        return price;
    }

    @Test
    public void templateWithLinesAndPricesAddsUpItsEmblems() throws Exception {
        ContractEmbTemp cet = new ContractEmbTemp();
        cet.setContractID(4301001L);
        cet.setCode("C4ET");
        cet.setDescription("Chef logo");
        cet.setActive(true);
        cet.setCompliancyRule(999);
        cet.setAllEmblems(new ArrayList<ContractEmbTempLine>(Arrays.asList(line("Logo left", 2), line("Name right", 1))));
        // Template prices are stored under price type 8. They are read back with the same type
        // below, which finds exactly this one row.
        cet.setAllPrices(8, new ArrayList<ContractEmbTempPrice>(Arrays.asList(price(new ContractEmbTempPrice(), 3, "2020-01-01"))));
        long id = mgr.genericCreate(cet);
        // Both emblem lines passed to the template are inserted under the new template id.
        assertEquals(2L, count("select count(*) from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = " + id));
        assertEquals(1, mgr.getAllCustomerPrices(8, new ContractEmbTemp(id)).size());

        // the lines get their prices (type 7, lines without product), the template adds them up
        ContractEmbTemp loaded = mgr.genericLoad(id, ContractEmbTemp.class);
        assertEquals(2, loaded.getAllEmblems().size());
        ContractEmbTempLine logo = loaded.getAllEmblems().get(0);
        assertEquals("Logo left", logo.getDescription());
        // A line that has just been created has no price of its own yet, so getPrice returns null.
        assertNull(logo.getPrice());
        mgr.saveAllCustomerPrices(7, logo, new ArrayList<ContractEmbTempLinePrice>(Arrays.asList(price(new ContractEmbTempLinePrice(), 1.5, "2020-01-01"))));
        mgr.saveAllCustomerPrices(7, loaded.getAllEmblems().get(1), new ArrayList<ContractEmbTempLinePrice>(Arrays.asList(
                price(new ContractEmbTempLinePrice(), 0.5, "2020-01-01"), price(new ContractEmbTempLinePrice(), 0.75, "2021-01-01"))));
        loaded = mgr.genericLoad(id, ContractEmbTemp.class);
        assertEquals(1.5, loaded.getAllEmblems().get(0).getPrice().getPrice(), 0.0001);
        // Worked total: the logo line has price 1.5 and quantity 2, giving 3.0. The name line has
        // quantity 1 and its 2021 price of 0.75, which overrides the 2020 price of 0.5. That gives
        // 3.0 + 0.75 = 3.75.
        assertEquals(1.5 * 2 + 0.75, loaded.getTotalAmountEmblems(), 0.0001);
        assertEquals(4, loaded.getPrepChargePrice().getPrice(), 0.0001);
        // Both prices of the second line stay stored, even though only the later one counts in the
        // total.
        assertEquals(2, mgr.getAllCustomerPrices(7, loaded.getAllEmblems().get(1)).size());

        // a line removed with the template takes its prices with it
        ContractEmbTempLine removed = loaded.getAllEmblems().get(1);
        removed.setDbFlag('D');
        loaded.setAllPrices(8, new ArrayList());
        // Only the deleted line is passed. The count of 1 afterwards shows that the update does
        // not delete lines left out of the list, because the logo line survives.
        loaded.setAllEmblems(new ArrayList<ContractEmbTempLine>(Arrays.asList(removed)));
        mgr.genericUpdate(loaded);
        assertEquals(1L, count("select count(*) from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = " + id));
        // The removed line's prices are gone along with it, looked up by the id the object still
        // holds.
        assertEquals(0L, count("select count(*) from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = " + removed.getID()));
    }

    @Test
    public void standardInventoryShowsTheDefaultPriceStartedLast() throws Exception {
        ContractWearerFunction cwf = new ContractWearerFunction();
        cwf.setContractID(4301001L);
        cwf.setCompliancyRule(999);
        long cwfID = mgr.genericCreate(cwf);

        ContractStdInventory inventory = new ContractStdInventory();
        inventory.setContractWearerFunction(new ContractWearerFunction(cwfID));
        inventory.setProduct(new Product(4301003L));
        inventory.setPutInUse(3);
        // Thirty days ahead, so the price of 9 has not started yet. The long literal is needed
        // because 30 * 24 * 3600 * 1000 = 2,592,000,000 overflows an int.
        Date future = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // There are three default prices: 2 from 2020, 2.5 from June 2022, and 9 from a future
        // date. Date.toString yields the yyyy-mm-dd form that Date.valueOf parses.
        inventory.setDefaultPrices(new ArrayList<ContractDefWearInvPrice>(Arrays.asList(price(new ContractDefWearInvPrice(), 2, "2020-01-01"),
                price(new ContractDefWearInvPrice(), 2.5, "2022-06-01"), price(new ContractDefWearInvPrice(), 9, future.toString()))));
        long id = mgr.genericCreate(inventory);
        assertEquals(3L, count("select count(*) from CONTRACTDEFWEARINVPRICE where CONTRACTSTDINVENTORY_ID = " + id));

        ArrayList<ContractStdInventory> lines = mgr.genericLoadAll(cwfID, ContractStdInventory.class);
        assertEquals(1, lines.size());
        assertEquals("C4SHIRT", lines.get(0).getProduct().getCode());
        // 2.5 is shown because it is the price with the latest start date that has already
        // started. The earlier 2 and the future 9 are both passed over.
        assertEquals(2.5, lines.get(0).getActualPrice(), 0.0001);

        // without a started price the line shows 0
        sql("update CONTRACTDEFWEARINVPRICE set STARTDATE = DATE '2099-01-01' where CONTRACTSTDINVENTORY_ID = " + id);
        // All start dates are moved to 2099, so no default price has started and the shown price
        // falls back to 0.
        assertEquals(0, mgr.genericLoadAll(cwfID, ContractStdInventory.class).get(0).getActualPrice(), 0.0001);
        // A wearer function id with no inventory lines gives an empty list, not null.
        assertTrue(mgr.genericLoadAll(cwfID + 1, ContractStdInventory.class).isEmpty());
    }
}
