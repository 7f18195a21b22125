/*
 * Calls ProductService for the sizes, size billing group and finishing methods of product 9501.
 * The fixture rows are inserted once by plain JDBC before any test. The server session is nested
 * for the class. Each test gets a transaction of its own that opens before it and is ended and
 * released after it. Ids 9599 and 9801/9802 are referenced but given no rows.
 */
package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: sizes and finishing methods of a product through the product service, inside the server
 * session and a transaction of it, as a manager calls the service; on product rows of its own
 * (ids 95xx-99xx).
 */
public class ProductServiceTest {

    private static ProductService service;

    /**
     * The transaction of the running test, set in openTransaction and released in
     * closeTransaction.
     */
    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ProductService.class);
        // The server session's language id. The description row of 9701 is stored under it, so
        // getStrDescription reads "Folded".
        long language = AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (9501, 'MTPROD')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9601, 'MTS')");
            // the size star is one row; another test may have made it already
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9602, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
            st.executeUpdate("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (9901, 'MTG', 'Master group')");
            // MTS has sequence 2 and billing group MTG, the group
            // getDefaultSizeBillingGroupForProductSize must return.
            st.executeUpdate("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, SIZEBILLINGGROUP_ID) values (9501, 9601, 2, 9901)");
            // Links the star with sequence 1, using the lowest id among '*' rows. This holds
            // whether the row is 9602 or one made earlier.
            st.executeUpdate("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) select 9501, min(SIZEDEFINITION_ID), 1 from SIZEDEFINITION where CODE = '*'");
            // 9701 is active and 9702 is inactive. The service must still return both.
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (9701, 'MTF1', 'Y')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (9702, 'MTF0', 'N')");
            st.executeUpdate("insert into FINISHINGMETHOD_DESC (FINISHINGMETHOD_ID, LANGUAGE_ID, DESCRIPTION) values (9701, " + language + ", 'Folded')");
            // 9701 is the standard method and 9702 is not.
            st.executeUpdate("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, STANDARD) values (9501, 9701, 'Y')");
            st.executeUpdate("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, STANDARD) values (9501, 9702, 'N')");
            // Both special charges are on 9702. The second also has DELIVERYPERPIECERENT set.
            st.executeUpdate("insert into PRODUCTFINISHINGMETHODCHARGE (PRODUCT_ID, FINISHINGMETHOD_ID, SPECIALCHARGE_ID) values (9501, 9702, 9801)");
            st.executeUpdate("insert into PRODUCTFINISHINGMETHODCHARGE (PRODUCT_ID, FINISHINGMETHOD_ID, SPECIALCHARGE_ID, DELIVERYPERPIECERENT) values (9501, 9702, 9802, 'Y')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Opens a transaction of its own on the session, as a manager's transaction aspect does for the service. */
    @Before
    public void openTransaction() throws Exception {
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ProductServiceTest", "test");
        // The transaction is made current on the session for the service calls of the test.
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        // The nested transaction is ended before it is released.
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    @Test
    public void sizesOfAProductLeaveOutTheStarSize() throws Exception {
        // Should return only MTS: the star size with sequence 1 is left out.
        ArrayList sizes = service.getAllSizeDefinitionsForProductWithoutStar(9501L);
        assertEquals(1, sizes.size());
        ProductSize size = (ProductSize) sizes.get(0);
        assertEquals("MTS", size.getCode());
        assertEquals(9601L, size.getID());
        // a product without sizes gives an empty list
        assertTrue(service.getAllSizeDefinitionsForProductWithoutStar(9599L).isEmpty());
        // the product's own size billing group
        assertEquals("MTG", service.getDefaultSizeBillingGroupForProductSize(9501L, 9601L).getCode());
    }

    @Test
    public void finishingMethodsOfAProductWithAndWithoutSpecialCharges() throws Exception {
        // Both methods are returned, including the inactive 9702.
        ArrayList all = service.getAllFinishingMethodsForProduct(9501L);
        assertEquals(2, all.size());
        ProductFinishingMethod standard = (ProductFinishingMethod) all.get(0);
        // Standard 9701 comes first even though it has no charges.
        assertEquals("standard method first", 9701L, standard.getID());
        assertEquals("Folded", standard.getStrDescription());
        ProductFinishingMethod charged = (ProductFinishingMethod) all.get(1);
        // The charged method at index 1 is 9702, with the two rows 9801 and 9802.
        assertEquals(2, charged.getAllSpecialCharges().size());
        assertTrue(standard.getAllSpecialCharges().isEmpty());

        // The variant without special charges returns the same two methods. Its charge list is
        // null, not empty.
        ArrayList plain = service.getAllFinishingMethodsForProductWithoutSpecialCharge(9501L);
        assertEquals(2, plain.size());
        assertNull(((ProductFinishingMethod) plain.get(1)).getAllSpecialCharges());
    }
}
