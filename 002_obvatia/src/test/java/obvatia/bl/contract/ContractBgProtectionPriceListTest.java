/*
 * Tests saving budget protection prices of price type 9 for a contract. The class inserts the
 * setup rows once: a contract type, a contract whose period covers the price start date, a product
 * and a size definition. The first save is expected to create a general price list coded like the
 * contract and an agreed contract price list that links the two. The second save must reuse that
 * same contract price list and store its price in the same general list. The general list id is
 * read back from CONTRACTPRICELIST and used to find each stored price.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 budget protection prices saved for a contract: without an agreed list in force a general
 * price list named after the contract is made with the prices and linked to the contract for its
 * period; the next save puts its prices in that list. Ids 9750900...
 */
public class ContractBgProtectionPriceListTest {

    /**
     * Shared by the class and set once in startServer.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The contract type is inserted before the contract that refers to it through
        // CONTRACTTYPE_ID 9750991.
        TestServer.update("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (9750991, 'BGPT')");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9750901, 'BGP-CON', 'Budget protection contract', 9750991, DATE '2020-01-01', DATE '2099-12-31', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9750902, 'BGP-COAT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9750903, 'BGP-M')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds one price line for the fixed product 9750902 and size 9750903, starting on the
     * contract's start date. Only the component and the amount vary: the test saves component 1 at
     * 2.50 first, then component 2 at 1.25, so each price can be found by its own PRICECOMPONENT.
     */
    private static GeneralBgProtectionPrice price(int component, double value) {
        GeneralBgProtectionPrice p = new GeneralBgProtectionPrice();
        p.setProduct(new Product(9750902L));
        p.setSizeDefinition(new SizeDefinition(9750903L));
        p.setPriceComponent(component);
        p.setPrice(value);
        p.setStartDate(Date.valueOf("2020-01-01"));
        // The line is flagged 'I', the same flag the other tests here use for a line to be added.
        p.setDbFlag('I');
        return p;
    }

    @Test
    public void firstSaveMakesTheContractsListAndTheNextFillsIt() throws Exception {
        Contract contract = (Contract) mgr.getContract(9750901L);
        // The 9 here is the price type, which is why the queries below filter CONTRACTPRICELIST on
        // PRICETYPE = 9. The list is copied into an ArrayList because that is the parameter type
        // the method takes.
        ContractPriceList first = mgr.createOrUpdateGeneralBgProtectionPriceListForContract(9, contract,
                new ArrayList<GeneralBgProtectionPrice>(Arrays.asList(price(1, 2.50))));
        // The query expects a single contract price list for this contract and type. Its
        // GENERALPRICELIST_ID is the list made by the first save.
        long gplID = ((Number) TestServer.query("select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = 9750901 and PRICETYPE = 9")).longValue();
        assertEquals("BGP-CON", TestServer.query("select CODE from GENERALPRICELIST where GENERALPRICELIST_ID = ?", gplID));
        assertEquals("Y", TestServer.query("select AGREED from CONTRACTPRICELIST where CONTRACT_ID = 9750901 and PRICETYPE = 9"));
        assertEquals(2.50, ((Number) TestServer.query("select PRICE from GENERALBGPROTECTIONPRICE where GENERALPRICELIST_ID = ? and PRICECOMPONENT = 1",
                gplID)).doubleValue(), 0.0001);
        // A positive id shows that the returned contract price list was stored and not only built
        // in memory.
        assertTrue(first.getID() > 0);

        ContractPriceList second = mgr.createOrUpdateGeneralBgProtectionPriceListForContract(9, contract,
                new ArrayList<GeneralBgProtectionPrice>(Arrays.asList(price(2, 1.25))));
        // The same id on both calls means the second save reused the existing link and did not
        // make a new one.
        assertEquals(first.getID(), second.getID());
        // Counted over every price type of the contract, so a second link of any type would also
        // fail this check.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTPRICELIST where CONTRACT_ID = 9750901")).longValue());
        // Component 2 is looked up in the same general list, gplID, which shows the second save
        // added its price there.
        assertEquals(1.25, ((Number) TestServer.query("select PRICE from GENERALBGPROTECTIONPRICE where GENERALPRICELIST_ID = ? and PRICECOMPONENT = 2",
                gplID)).doubleValue(), 0.0001);
    }
}
