/*
 * Each test inserts supplier term rows and reads or stores them through a supplier delegate inside
 * a transaction. The helper holds looks for an id in a loaded list, so rows of other tests in that
 * list do not matter. The last test builds the whole chain from supplier through supplier product
 * size to a product size. It then checks which of two ordering terms the product-size query takes
 * its quantities from.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.session.AppServer;
import obvatia.dto.product.DTOSupplierPerProductSizes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Price and ordering terms of supplier products read and kept as the supplier screens and the
 * purchasing do (ids 7731xxx).
 */
public class SupplierTermsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * holds casts every element to PersistentObject, so a list of other objects throws
     * ClassCastException. An empty list gives false.
     */
    private static boolean holds(ArrayList<?> terms, long id) {
        return terms.stream().anyMatch(t -> ((obvatia.bl.PersistentObject) t).getID() == id);
    }

    @Test
    public void allTermsAreLoaded() throws Exception {
        // Price terms and ordering terms are both inserted for supplier model 7731011 at level 1.
        TestServer.update("insert into AGGSUPPLIERPRICETERMS (SUPPLIERPRICETERMS_ID, SUPPLIERMODEL_ID, PRICETERMSLEVEL, STARTDATE) values (7731011, 7731011, 1, DATE '2024-01-01')");
        TestServer.update("insert into AGGSUPPLIERORDERINGTERMS (SUPPLIERORDERINGTERMS_ID, SUPPLIERMODEL_ID, ORDERTERMSLEVEL, STARTDATE, TRANSPORTCHARGEPERCENTAGE) "
                + "values (7731011, 7731011, 1, DATE '2024-01-01', 5)");
        IPDAggSupplierOrderingTerms ordering = Main.getBean(IPDAggSupplierOrderingTerms.class);
        // loadAll is called with the supplier model id. Because holds is used rather than a size
        // check, other rows in the list do not matter.
        assertEquals(true, holds(TestServer.inTransaction(() -> Main.getBean(IPDAggSupplierPriceTerms.class).loadAll(7731011L)), 7731011L));
        assertEquals(true, holds(TestServer.inTransaction(() -> ordering.loadAll(7731011L)), 7731011L));
        // The int cast unboxes the result, so a null percentage would throw instead of failing the
        // assertion.
        assertEquals(5, (int) TestServer.inTransaction(() -> ordering.getTransportChargePercentage(7731011L)));
    }

    @Test
    public void termsWithoutDeliveryDayAreStoredWithoutOne() throws Exception {
        // The row has no SUPPLIERDELDAY_ID. Loading it, changing it and storing it must leave that
        // column null.
        TestServer.update("insert into AGGSUPPLIERPRICETERMS (SUPPLIERPRICETERMS_ID, SUPPLIERMODEL_ID, PRICETERMSLEVEL, STARTDATE, PURCHASEPRICE) values (7731012, 7731012, 1, DATE '2024-01-01', 4)");
        IPDAggSupplierPriceTerms pd = Main.getBean(IPDAggSupplierPriceTerms.class);
        AggSupplierPriceTerms terms = new AggSupplierPriceTerms(7731012L);
        TestServer.inTransaction(() -> {
            pd.load(terms);
            // The price changes from 4 to 6, so the store has a change to write.
            terms.setPurchasePrice(6);
            pd.store(terms);
            return null;
        });
        assertNull(TestServer.query("select SUPPLIERDELDAY_ID from AGGSUPPLIERPRICETERMS where SUPPLIERPRICETERMS_ID = 7731012"));
    }

    @Test
    public void quantitiesAreThoseOfTheTermsInForce() throws Exception {
        // The chain of supplier, supplier model, size definition, supplier product, supplier
        // product size and its link to the product size all uses id 7731013. The query is expected
        // to reach the ordering terms through this chain.
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (7731013, 7731013, 'P1 supplier')");
        TestServer.update("insert into SUPPLIERMODEL (SUPPLIERMODEL_ID, SUPPLIER_ID, CODE) values (7731013, 7731013, 'P1-M')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7731013, 'P1-S')");
        TestServer.update("insert into AGGSUPPLIERPRODUCT (AGGSUPPLIERPRODUCT_ID, SUPPLIERMODEL_ID) values (7731013, 7731013)");
        TestServer.update("insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID) values (7731013, 7731013, 7731013)");
        TestServer.update("insert into PRODSIZEAGGSUPPLPRODSIZE (PRODSIZEAGGSUPPLPRODSIZE_ID, AGGSUPPLIERPRODUCTSIZE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (7731013, 7731013, 7731013, 7731013)");
        // the older terms asked for more than the terms in force
        TestServer.update("insert into AGGSUPPLIERORDERINGTERMS (SUPPLIERORDERINGTERMS_ID, AGGSUPPLIERPRODUCT_ID, ORDERTERMSLEVEL, STARTDATE, MINORDERQUANTITY, PACKAGEQUANTITY) "
                + "values (7731013, 7731013, 2, DATE '2020-01-01', 50, 25), (7731014, 7731013, 2, DATE '2024-01-01', 10, 5)");
        // The query asks for product 7731013 in size 7731013 and must return one row. Both
        // ordering terms are at level 2, so the expected 10/5 shows that the terms with the later
        // start date win over 50/25.
        ArrayList<DTOSupplierPerProductSizes> list = TestServer.inTransaction(() -> Main.getBean(IPDAggSupplierProduct.class)
                .getAllAggSupplierProductsForProductSize(7731013L, 7731013L, null, false, 0L));
        assertEquals(1, list.size());
        assertEquals("10/5", list.get(0).getMinOrderQuantity() + "/" + list.get(0).getPackageQuantity());
    }
}
