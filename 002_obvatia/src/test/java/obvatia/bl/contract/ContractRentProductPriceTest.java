/*
 * Creates a rent price list of price type 2, linked to contract 8600170 from 2026 to 2099. The
 * list holds two prices for one product, the '*' size and one finishing method: 4.5 from 2026 and
 * 5.25 from 2099. The test asks the manager for the contract's rent price and expects 4.5, the
 * price in force on a run date before 2099. For contract 8600177, which has no contract price list
 * row, it expects -999. A business unit that serverSessionBusinessUnit sets on the server session
 * is cleared again in endSession.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the rent price of a product on a contract, as the contract screen shows it: the price of
 * the contract's rent price list in force today for the product and finishing method; -999 when
 * the contract has no rent price list. Ids 8600170...
 */
public class ContractRentProductPriceTest {

    private static IContractMgr mgr;
    /**
     * Holds whether startServer set the business unit, so endSession clears it only in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // Adds the '*' size only if none exists; the next line takes the lowest id with that code,
        // so an existing row is reused.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 8600179, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        long star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        // contract 8600170 with rent price list 8600172: product 8600171, finishing method 8600173
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE) values (8600172, 2, 'PRC-RENT', 'Rent', 'Y', 'N', 1)");
        // Links the list to contract 8600170 as agreed, with price type 2 as on the list itself.
        TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRICETYPE) "
                + "values (8600174, 8600170, 8600172, DATE '2026-01-01', DATE '2099-12-31', 'Y', 2)");
        String price = "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, "
                + "CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (?, 8600172, 8600171, ?, 8600173, ?, ?, 0, 1, 0)";
        TestServer.update(price, 8600175, star, 4.5, Date.valueOf("2026-01-01"));
        // This later price is not in force until 2099, so today's price stays 4.5.
        TestServer.update(price, 8600176, star, 5.25, Date.valueOf("2099-01-01"));
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Builds the contract in memory with only its id and a period matching the price list link.
     */
    private static Contract contract(long id) {
        Contract contract = new Contract(id);
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2099-12-31"));
        return contract;
    }

    @Test
    public void rentPriceOfTheContractsRentList() throws Exception {
        assertEquals(4.5, mgr.getRentProductPricePerContract(contract(8600170L), new Product(8600171L), 8600173L), 0.0001);
        // Contract 8600177 has no price list rows, so the manager returns -999.
        assertEquals("no rent price list", -999.0, mgr.getRentProductPricePerContract(contract(8600177L), new Product(8600171L), 8600173L), 0.0001);
    }
}
