package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the merchandise garments a contract offers: its released garment products (type of
 * merchandise 2) running today; when the contract's garment charges specify rent by inventory
 * (garment rent specification 6) only those billed by inventory (billing method 3). The garment
 * charges also tell whether the contract prices sizes by surcharge.
 * Ids 9070800...
 */
public class ContractMerchandiseGarmentsTest {

    /**
     * One contract per rent specification: 6 (rent by inventory) and 1.
     */
    private static final long BY_INVENTORY = 9070801L, OTHER = 9070802L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        String contract = "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (?, ?, 'Merchandise garments')";
        TestServer.update(contract, BY_INVENTORY, "CMG-6");
        TestServer.update(contract, OTHER, "CMG-1");
        // No surcharge flag is set for this contract, so it does not price sizes by surcharge.
        TestServer.update("insert into CONTRACTCOMPONENTGRMCHARGES (CONTRACT_ID, GARMENTRENTSPECIFICATION) values (?, 6)", BY_INVENTORY);
        TestServer.update("insert into CONTRACTCOMPONENTGRMCHARGES (CONTRACT_ID, GARMENTRENTSPECIFICATION, USEPRODSIZESURCHARGEPRICING) values (?, 1, 'Y')", OTHER);
        // 11 garment billed by inventory, 12 garment billed otherwise, 13 not released, 14 linen, 15 ended
        product(9070811L, 2, "Y", "2099-12-31", 3);
        product(9070812L, 2, "Y", "2099-12-31", 1);
        product(9070813L, 2, "N", "2099-12-31", 3);
        product(9070814L, 1, "Y", "2099-12-31", 3);
        product(9070815L, 2, "Y", "2020-12-31", 3);
    }

    private static void product(long product, int typeOfMerchandise, String released, String end, int billingMethod) throws Exception {
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (?, ?, ?)", product, "CMG-" + product, typeOfMerchandise);
        for (long contract : new long[] {BY_INVENTORY, OTHER}) {
            // The contract product id is derived from the product and the contract: product
            // 9070811 becomes 9070911 on BY_INVENTORY and 9071011 on OTHER, so the two contracts
            // never collide.
            long contractProduct = product + (contract - 9070800L) * 100;
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, RELEASED, STARTDATE, ENDDATE) values (?, ?, ?, ?, DATE '2020-01-01', ?)",
                    contractProduct, contract, product, released, java.sql.Date.valueOf(end));
            // The billing method belongs to the contract product; only specification 6 filters on
            // it.
            TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, BILLINGMETHOD) values (?, ?, ?)", contractProduct, product, billingMethod);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void releasedRunningGarmentsAndByInventoryOnlyWhenSpecified() throws Exception {
        // Only 9070811 is left: 12 is billed otherwise, 13 is not released, 14 is linen and 15
        // ended in 2020.
        assertEquals(List.of(9070811L), ids(BY_INVENTORY));
        // Specification 1 does not filter by billing method, so 12 comes back as well.
        assertEquals(List.of(9070811L, 9070812L), ids(OTHER));
        // the garment charges also say whether the contract prices sizes by surcharge
        assertTrue(mgr.isContractProdSizeSurchargePricing(OTHER));
        assertFalse(mgr.isContractProdSizeSurchargePricing(BY_INVENTORY));
    }

    private static List<Long> ids(long contract) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Product p : mgr.getAvailableMerchandiseGarmentsForContract(contract)) {
            ids.add(p.getID());
        }
        // The order is not asserted, so the ids are sorted.
        ids.sort(null);
        return ids;
    }
}
