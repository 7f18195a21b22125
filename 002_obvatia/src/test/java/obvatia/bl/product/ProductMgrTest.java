/*
 * Exercises the product manager and the product data access beans against rows seeded once in
 * startServer. The seed holds a product group with its own values for one plant, a weighing
 * category, products, sizes, a finishing method and other reference rows, and pack contents that
 * put one pack inside another. The manager tests create, load, update and search objects through
 * the generic methods. The data access tests call IPDProductGroup, IPDActivity, IPDPackContents
 * and IPDPackContentsAlternative inside inTransaction, which opens a logging transaction, makes it
 * the session's nested transaction and releases it afterwards. The seeded ids are shared by all
 * tests, while the tests that write create new objects of their own.
 */
package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProductGroup;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: sizes and finishing methods kept through the product manager as the product screens do,
 * and the product groups and pack contents that packing notes and invoices read (ids 91xxx,
 * codes PRD...).
 */
public class ProductMgrTest {

    /**
     * Fetched once after the nested session opens and used by every manager test.
     */
    private static IProductMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IProductMgr.class);
        // Seed rows go in on a plain connection before any test runs. The product group has plant
        // values only for plant 91001, and its default columns mark it inactive with shortage
        // correction excluded.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, DEFACTIVE, DEFEXCLUDECORRSHORTAGES, ACTIVITY_ID) values (91001, 'PRD-G', 'N', 'Y', 91301)");
            st.executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVITY_ID) values (91001, 'PRD-W', 91302)");
            // Product 91014 has no product group, so its activity has to come from the weighing
            // category.
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (91014, 'PRD-P91014')");
            st.executeUpdate("insert into PRODUCTGROUPPLANT (PRODUCTGROUP_ID, PLANT_ID, ACTIVE, CORRECTIONSHORTAGES, LEGACYPRODUCTGROUPCODE, WASHTURNOVERGROUP_ID) "
                    + "values (91001, 91001, 'Y', 'Y', 'PRD-L', 91005)");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (91501, 'PRD-S')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (91502, 'PRD-M')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (91501, 'PRD-F', 'Y')");
            st.executeUpdate("insert into SIZETYPE (SIZETYPE_ID, CODE) values (91501, 'PRD-T')");
            st.executeUpdate("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (91501, 'PRD-WP')");
            st.executeUpdate("insert into FABRIC (FABRIC_ID, CODE) values (91501, 'PRD-FA')");
            st.executeUpdate("insert into COLOR (COLOR_ID, CODE) values (91501, 'PRD-CO')");
            st.executeUpdate("insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (91501, 'PRD-RU')");
            st.executeUpdate("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (91501, 91501, 'PRD supplier')");
            // Products 91010 to 91013 all belong to the seeded group and serve as packs and pack
            // contents.
            for (int p = 91010; p <= 91013; p++) {
                st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (" + p + ", 'PRD-P" + p + "', 91001)");
            }
            // pack 91010 holds 2 packs 91011 and 1 x 91012; pack 91011 holds 3 x 91012 and, until 2026, 1 x 91013
            st.executeUpdate("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER) "
                    + "values (91001, 91010, 91011, 91001, 91001, 2, 1)");
            st.executeUpdate("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER) "
                    + "values (91002, 91010, 91012, 91001, 91001, 1, 2)");
            st.executeUpdate("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER) "
                    + "values (91003, 91011, 91012, 91001, 91001, 3, 1)");
            // Only this row has an inactive date, so an expansion at a date before it also lists
            // product 91013.
            st.executeUpdate("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER, DATEINACTIVE) "
                    + "values (91004, 91011, 91013, 91001, 91001, 1, 2, DATE '2026-01-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Wraps the arguments in a new, growable ArrayList for the product's child-list setters.
     */
    private static ArrayList list(Object... items) {
        return new ArrayList(java.util.Arrays.asList(items));
    }

    @Test
    public void productWithSizesFinishingMethodsAndPackContents() throws Exception {
        Product product = new Product();
        product.setCode("PRD-NEW");
        product.setSizeType(new SizeType(91501L));
        product.setProductGroup(new ProductGroup(91001L));
        product.setWashingProcess(new WashingProcess(91501L));
        product.setFabric(new Fabric(91501L));
        product.setColor(new Color(91501L));
        product.setSupplier(new Supplier(91501L));
        product.setRegistrationUnit(new RegistrationUnit(91501L));
        product.setPack(true);
        product.setPackType(1);
        ProductSize size = new ProductSize(91501L);
        size.setSequenceNumber((short) 1);
        // Each new child is flagged 'I' before it is saved together with the product.
        size.setDbFlag('I');
        ProductFinishingMethod fm = new ProductFinishingMethod(91501L);
        fm.setStandard(true);
        fm.setDbFlag('I');
        PackContents content = new PackContents();
        content.setProduct(new Product(91012L));
        content.setSizeDefinition(new SizeDefinition(91001L));
        content.setFinishingMethod(new FinishingMethod(91001L));
        content.setAmount(4);
        content.setDbFlag('I');
        product.setAllProductSizes(list(size));
        product.setAllProductFinishingMethods(list(fm));
        product.setAllPackContents(list(content));
        // genericCreate returns the new id, which is used to reload the product with its children.
        long id = mgr.genericCreate(product);

        Product loaded = mgr.genericLoad(id, Product.class);
        assertEquals("PRD-NEW", loaded.getCode());
        assertEquals(1, loaded.getAllProductSizes().size());
        assertEquals(91501L, ((ProductSize) loaded.getAllProductSizes().get(0)).getID());
        assertEquals(1, loaded.getAllProductFinishingMethods().size());
        // Size type and product group come back with their codes filled from the seeded rows, not
        // only the ids set above.
        assertEquals("PRD-T", loaded.getSizeType().getCode());
        assertEquals("PRD-G", loaded.getProductGroup().getCode());
        assertEquals(1, loaded.getAllPackContents().size());
        PackContents loadedContent = (PackContents) loaded.getAllPackContents().get(0);
        assertEquals(91012L, loadedContent.getProduct().getID());
        assertEquals(4.0, loadedContent.getAmount(), 0.0001);

        // a second size is added and the pack holds 5 from now on
        ProductSize second = new ProductSize(91502L);
        second.setSequenceNumber((short) 2);
        second.setDbFlag('I');
        // The new size is added to the loaded list and the content amount is changed in place, so
        // one genericUpdate saves both.
        loaded.getAllProductSizes().add(second);
        loadedContent.setAmount(5);
        mgr.genericUpdate(loaded);
        Product again = mgr.genericLoad(id, Product.class);
        assertEquals(2, again.getAllProductSizes().size());
        // There is still one pack content, now with amount 5.
        assertEquals(5.0, ((PackContents) again.getAllPackContents().get(0)).getAmount(), 0.0001);
    }

    @Test
    public void sizesAndFinishingMethodsThroughTheProductManager() throws Exception {
        SizeDefinition size = new SizeDefinition();
        size.setCode("PRD-XL");
        size.setWidth("60");
        // The description is stored in the session's current language, which is the one
        // getStrDescription reads back.
        size.addDescription(new DescriptionObject('I', AppServer.getCurrentSession().getCurrentLanguage(), "Extra large"));
        long sizeID = mgr.genericCreate(size);

        SelectionCriteria byCode = new SelectionCriteria();
        // Selects by code, so only the size just created should match.
        byCode.addCondition("code", 1, "PRD-XL", 9);
        ArrayList<SizeDefinition> found = mgr.genericGetAll(byCode, SizeDefinition.class);
        assertEquals(1, found.size());
        assertEquals(sizeID, found.get(0).getID());
        assertEquals("Extra large", found.get(0).getStrDescription());

        SizeDefinition loaded = mgr.genericLoad(sizeID, SizeDefinition.class);
        assertEquals("60", loaded.getWidth());
        // The code is changed after loading to show that genericUpdate writes the edited field.
        loaded.setCode("PRD-XXL");
        mgr.genericUpdate(loaded);
        assertEquals("PRD-XXL", mgr.genericLoad(sizeID, SizeDefinition.class).getCode());

        FinishingMethod fm = new FinishingMethod();
        fm.setCode("PRD-F1");
        fm.setActive(true);
        fm.setSortAddress("S7");
        fm.addDescription(new DescriptionObject('I', AppServer.getCurrentSession().getCurrentLanguage(), "Folded"));
        long fmID = mgr.genericCreate(fm);
        FinishingMethod loadedFm = mgr.genericLoad(fmID, FinishingMethod.class);
        assertTrue(loadedFm.isActive());
        assertEquals("S7", loadedFm.getSortAddress());
        assertEquals("Folded", loadedFm.getStrDescription());
    }

    /** Runs the body in a transaction of its own on the session, as a manager call does. */
    private interface Body {
        /**
         * Like Runnable, but run may throw checked exceptions, so the test lambdas can call bean
         * methods that declare them.
         */
        void run() throws Exception;
    }

    private static void inTransaction(Body body) throws Exception {
        // A logging transaction for the current system user, labelled with this test's name.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ProductMgrTest", "test");
        // Made the nested transaction so the data access beans called in the body run inside it.
        AppServer.startNestedTransaction(trans);
        try {
            body.run();
        } finally {
            // Ended and then released in finally, so a failing assertion still frees the
            // transaction.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    @Test
    public void productGroupReadsThePlantsValuesElseItsDefaults() throws Exception {
        IPDProductGroup pd = Main.getBean(IPDProductGroup.class);
        inTransaction(() -> {
            // setPlantID picks whose values are read; plant 91001 has its own PRODUCTGROUPPLANT
            // row.
            pd.setPlantID(91001L);
            ProductGroup own = pd.getProductGroupForProduct(91012L);
            assertEquals("PRD-G", own.getCode());
            assertTrue(own.isActive());
            assertTrue(own.isCorrectionShortages());
            assertEquals("PRD-L", own.getLegacyProductGroupCode());
            assertEquals(91005L, own.getWashTurnoverGroup().getID());

            // Plant 91002 has no plant row, so the group's default columns apply and there is no
            // wash turnover group.
            pd.setPlantID(91002L);
            ProductGroup defaults = pd.getProductGroupForProduct(91012L);
            assertFalse("DEFACTIVE", defaults.isActive());
            assertFalse("DEFEXCLUDECORRSHORTAGES", defaults.isCorrectionShortages());
            assertNull(defaults.getWashTurnoverGroup());
            // A product with no row at all gives null.
            assertNull(pd.getProductGroupForProduct(91999L));
            // Puts the plant id back to 0, so the bean does not keep the test's plant for later
            // calls.
            pd.setPlantID(0L);
        });
    }

    @Test
    public void activityOfAProductElseOfItsWeighingCategory() throws Exception {
        obvatia.dal.product.IPDActivity pd = Main.getBean(obvatia.dal.product.IPDActivity.class);
        inTransaction(() -> {
            // 91012 belongs to the group, so the group's activity 91301 is returned rather than
            // the weighing category's 91302.
            assertEquals("the product group's activity", 91301L, pd.getActivityDefined(91012L, 91001L));
            assertEquals("a product without group", 91302L, pd.getActivityDefined(91014L, 91001L));
            assertEquals("weighed goods without product", 91302L, pd.getActivityDefined(0L, 91001L));
            // With no weighing category, a product without a group gives 0.
            assertEquals(0L, pd.getActivityDefined(91014L, 0L));
        });
    }

    @Test
    public void aggregateContentExpandsPacksInPacksAtTheDate() throws Exception {
        IPDPackContents pd = Main.getBean(IPDPackContents.class);
        inTransaction(() -> {
            // Inner packs are replaced by their contents multiplied by the outer amount, and equal
            // products merge into one line.
            ArrayList now = pd.getAggregateContent(91010L, Date.valueOf("2026-06-01"));
            assertEquals(1, now.size());
            PackContents shirts = (PackContents) now.get(0);
            assertEquals(91012L, shirts.getProduct().getID());
            assertEquals("1 loose plus 2 packs of 3", 7.0, shirts.getAmount(), 0.0001);

            // Before the inactive date the inner pack also holds 91013, giving two lines; the
            // second is 2 packs times 1 piece of 91013.
            ArrayList before = pd.getAggregateContent(91010L, Date.valueOf("2025-06-01"));
            assertEquals(2, before.size());
            assertEquals(2.0, ((PackContents) before.get(1)).getAmount(), 0.0001);

            assertNull("a product that is no pack", pd.getAggregateContent(91012L, Date.valueOf("2026-06-01")));
            // The contained pack goes first and the outer pack second.
            assertTrue(pd.isParentPack(91011L, 91010L));
            assertFalse(pd.isParentPack(91010L, 91011L));
        });
    }

    @Test
    public void newPackContentsAlternativeBelongsToItsPack() throws Exception {
        obvatia.bl.ors.PackContentsAlternative alternative = new obvatia.bl.ors.PackContentsAlternative();
        // Attached to pack contents row 91001, whose pack is 91010, so loadAll by that pack id
        // finds it.
        alternative.setPackContentsID(91001L);
        long id = mgr.genericCreate(alternative);
        obvatia.dal.ors.IPDPackContentsAlternative pd = Main.getBean(obvatia.dal.ors.IPDPackContentsAlternative.class);
        inTransaction(() -> assertEquals(id, pd.loadAll(91010L).get(0).getID()));
    }
}
