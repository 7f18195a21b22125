/*
 * Seeds one active unique-pool product with two real sizes, the '*' size and two finishing
 * methods, one of them standard. It then checks that getAllBundleProducts, called with no
 * customer, returns one single-size, single-method bundle for each real size and method. The
 * expected order is by size sequence number and, within each size, the standard method first. The
 * seeded rows use merge (or insert-if-absent) so that setup can run again on a database that
 * already holds them. Each bundle is reduced to a "size/method/packing amount" key, so one list
 * comparison checks count, order and content together.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 bundle products without a customer: every size of an active unique-pool product is offered
 * once per finishing method of the product, the standard method first. Ids 9890200...
 */
public class BundleProductsPerFinishingMethodTest {

    /**
     * Shared by every test; it is obtained in startServer only after the nested server session has
     * been opened.
     */
    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // The test server must be up before any of the updates below can reach its database.
        TestServer.start();
        TestServer.update("merge into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, ACTIVE, PACK, UNIQUEPOOLITEM) key (PRODUCT_ID) "
                + "values (9890201, 'PLTBUNDLE', 'Plt bundle towel', 'Y', 'N', 'Y')");
        TestServer.update("merge into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) key (SIZEDEFINITION_ID) values (9890211, 'PLTS1')");
        TestServer.update("merge into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) key (SIZEDEFINITION_ID) values (9890212, 'PLTS2')");
        // The sequence numbers run opposite to the size ids: PLTS2 has id 9890212 but sequence 1,
        // and PLTS1 has id 9890211 but sequence 2. The expected order therefore shows sorting by
        // sequence, not by id.
        TestServer.update("merge into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT) key (PRODUCT_ID, SIZEDEFINITION_ID) "
                + "values (9890201, 9890212, 1, 5)");
        TestServer.update("merge into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT) key (PRODUCT_ID, SIZEDEFINITION_ID) "
                + "values (9890201, 9890211, 2, 10)");
        // the size '*' (any size) is never offered as a bundle
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9890219, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // The '*' size may already exist under an id other than 9890219, because the insert above
        // only adds it when absent. min() picks whichever row holds that code.
        long star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        // Sequence 0 would put '*' ahead of both real sizes, so its absence from the result cannot
        // be an effect of ordering.
        TestServer.update("merge into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT) key (PRODUCT_ID, SIZEDEFINITION_ID) "
                + "values (9890201, ?, 0, 1)", star);
        TestServer.update("merge into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) key (FINISHINGMETHOD_ID) values (9890221, 'PLTFA', 'Y')");
        TestServer.update("merge into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) key (FINISHINGMETHOD_ID) values (9890222, 'PLTFB', 'Y')");
        // PLTFA is the non-standard method even though its id is the lower one, so its later place
        // in each size's pair comes from the STANDARD flag rather than from the id.
        TestServer.update("merge into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, STANDARD) key (PRODUCT_ID, FINISHINGMETHOD_ID) values (9890201, 9890221, 'N')");
        TestServer.update("merge into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, STANDARD) key (PRODUCT_ID, FINISHINGMETHOD_ID) values (9890201, 9890222, 'Y')");
        // The nested session set up here is ended in endSession; the service bean is fetched
        // inside it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void eachSizeIsOfferedOncePerFinishingMethod() throws Exception {
        List<String> offers = new ArrayList<String>();
        // The call runs through TestServer.inTransaction, and every returned bundle must carry the
        // seeded product id.
        for (BundleProduct bundle : TestServer.inTransaction(() -> service.getAllBundleProducts(0L, 9890201L, false, null))) {
            assertEquals(9890201L, bundle.getID());
            // Each bundle holds exactly one size, which is why only element 0 of the sizes and
            // methods is read below.
            assertEquals(1, bundle.getAllProductSizes().size());
            ProductSize size = (ProductSize) bundle.getAllProductSizes().get(0);
            ProductFinishingMethod method = (ProductFinishingMethod) bundle.getAllProductFinishingMethods().get(0);
            offers.add(size.getCode() + "/" + method.getCode() + "/" + size.getPackingAmount());
        }
        // Trace: PLTS2 (sequence 1, packing 5) comes first, with the standard PLTFB before PLTFA;
        // PLTS1 (sequence 2, packing 10) follows in the same method order. Two sizes times two
        // methods gives four entries, and '*' gives none.
        assertEquals(List.of("PLTS2/PLTFB/5", "PLTS2/PLTFA/5", "PLTS1/PLTFB/10", "PLTS1/PLTFA/10"), offers);
    }
}
