/*
 * Checks that selections of the scan and residential data-access delegates honour each argument
 * their callers pass. Each test inserts rows that differ in the argument under check and asserts
 * that only the matching rows come back. Every test writes its own rows in SQL with ids from
 * 9317001 upward and calls the delegate through Main.getBean, mostly inside
 * TestServer.inTransaction. It then compares the resulting ids, joined by ids, with an expected
 * string. All tests share one nested server session that is opened before the class and ended
 * after it. No test deletes its rows, so each one uses keys of its own.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.IPWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Selections of the scan and residential delegates take the keys, charge types, grade and
 * criteria their callers pass: residential items by the criteria of the generic load, the
 * out-of-circulation lines of an invoice run by charge type, the delivery scans of a customer
 * transfer by customer and business unit, the delivered quantity of a wearer's rent line by
 * wearer, product, size, finishing method and delivery notes, the unique stock of a stock move by
 * grade, the latest issue of a stock reservation by its grade, the items to outscan of work
 * orders by location and treatment, the outscan contents and stack check exceptions of a
 * multi-read batch by their flags, the route of a new cleanroom batch line by the delivery
 * point of its distribution point.
 * The purchase info of a garment returned or issued is read from the purchase order lines and
 * supplier prices of its product and size. The special-size charge lines of an invoice take the
 * invoiced status of their charge. Ids 93170xx.
 */
public class ScanSelectionArgumentsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The tests run in the server session itself, not in a dummy business-unit session.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Joins the ids of the listed objects in list order with single spaces. An empty list gives an
     * empty string, and an element that is not a PersistentObject throws ClassCastException.
     */
    private static String ids(ArrayList<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(((PersistentObject) o).getID()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void residentialItemsAreLoadedByTheCriteria() throws Exception {
        // The two residential items differ only in primary id, so the condition on primaryid must
        // keep just 9317002.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, BUSINESSUNIT_ID, NUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9317001, 'SSA9317001', 1, 0, 1, CURRENT_TIMESTAMP), (9317002, 'SSA9317002', 1, 0, 1, CURRENT_TIMESTAMP)");
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("primaryid", 1, "SSA9317002", 9);
        assertEquals("9317002", ids(Main.getBean(IPWBMgr.class).genericGetAll(sc, UniqueResidentialItem.class)));
    }

    @Test
    public void outOfCirculationLinesToInvoiceAreOfTheChargeTypes() throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9317001, 9317001, 'SSA ooc', 1, 9317001)");
        // The two lines of customer 9317001 differ in charge type: 9317001 has type 2 and 9317002
        // has type 1. The single type 2 must select only 9317001, and the list 1, 4, 3 only
        // 9317002. Both overloads therefore filter by charge type.
        TestServer.update("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, CUSTOMER_LINK_ID, PROCESSBUSINESSUNIT_ID, OUTOFCIRCDATE, STATUS, CHARGETYPE) "
                + "values (9317001, 9317001, 1, TIMESTAMP '2026-03-02 10:00:00', 0, 2), (9317002, 9317001, 1, TIMESTAMP '2026-03-03 10:00:00', 0, 1)");
        IPDOutOfCirculationHistory pd = Main.getBean(IPDOutOfCirculationHistory.class);
        Customer customer = new Customer(9317001L);
        String restocking = TestServer.inTransaction(() -> ids(pd.getLinesToInvoice(null, customer, null, null, 2)));
        String residual = TestServer.inTransaction(() -> ids(pd.getLinesToInvoice(null, customer, null, null, new ArrayList<Integer>(Arrays.asList(1, 4, 3)))));
        // Both results go into one string so that a single assertion reports both.
        assertEquals("9317001|9317002", restocking + "|" + residual);
    }

    @Test
    public void deliveryScansAreSelectedByCustomerAndBusinessUnitAndDeliveredQuantityByWearerLine() throws Exception {
        // Scans 9317001 and 9317002 differ only in customer. Scan 9317003 matches wearer
        // employment 9317001, product 9317002, size, finishing method and packing note 9317001.
        // Scan 9317004 differs from it only in wearer employment, and 9317005 only in packing
        // note.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                + "FINISHINGMETHOD_ID, PACKINGNOTE_ID, TOTALNUMBEROFPIECES, SCANTIMESTAMP) values "
                + "(9317001, 1, 9317011, 9317001, null, null, null, null, 1, CURRENT_TIMESTAMP), "
                + "(9317002, 1, 9317012, 9317001, null, null, null, null, 1, CURRENT_TIMESTAMP), "
                + "(9317003, 1, 9317011, 9317002, 9317001, 9317001, 9317001, 9317001, 1, CURRENT_TIMESTAMP), "
                + "(9317004, 1, 9317011, 9317002, 9317002, 9317001, 9317001, 9317001, 1, CURRENT_TIMESTAMP), "
                + "(9317005, 1, 9317011, 9317002, 9317001, 9317001, 9317001, 9317002, 1, CURRENT_TIMESTAMP)");
        IPDDeliveryScan pd = Main.getBean(IPDDeliveryScan.class);
        // TransferCustomerProcedures passes (customer, business unit it leaves)
        String outstanding = TestServer.inTransaction(() -> ids(pd.getOutstandingRecords(9317011L, 1L)));
        // the rent lines pass (wearer employment, customer, product, size, finishing method, moved from stock, delivery notes)
        int delivered = TestServer.inTransaction(() -> pd.getRealDeliveredQty(9317001L, 9317011L, 9317002L, 9317001L, 9317001L, false,
                new ArrayList<PackingNote>(Arrays.asList(new PackingNote(9317001L)))));
        // Only 9317001 is expected among the outstanding records. The delivered quantity is 1, the
        // single piece of scan 9317003, because scans 9317004 and 9317005 each fail one argument.
        assertEquals("9317001|1", outstanding + "|" + delivered);
    }

    @Test
    public void uniqueStockOfTheMoveIsOfTheGrade() throws Exception {
        // Both items share stock room location, product and size and differ only in quality grade.
        // Grade 9317001 has code '7' and priority 7, and grade 9317002 has code '8' and priority
        // 8.
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9317001, 'SSA17', 'SSA stock', 1)");
        TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (9317001, 9317001, 'R', 'L')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9317001, 'SSA17P', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9317001, 'SSA17')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9317001, '7', 7, 'Y'), (9317002, '8', 8, 'N')");
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) "
                + "values (9317001, 'SSA9317001', 1, 0, 9317001, 9317001, 'N'), (9317002, 'SSA9317002', 1, 0, 9317001, 9317001, 'N')");
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID, QUALITYGRADE_ID) values (9317001, 9317001, 9317001), (9317002, 9317001, 9317002)");
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (9317001), (9317002)");
        // MoveStockProcess passes the ranges, then grade 8, not customer related or owned, and the target settings
        String found = TestServer.inTransaction(() -> ids(Main.getBean(IPDUniqueItem.class).getUniqueItemForProcessUniqueStock(9317001, 9317001, 9317001, 9317001,
                "SSA17P", "SSA17P", "SSA17", "SSA17", 8, false, false, -1, false, false, false, -1)));
        // The 8 passed in matches only grade 9317002, so only item 9317002 is expected.
        assertEquals("9317002", found);
    }

    @Test
    public void itemsToOutscanOfWorkOrdersAreOfTheLocationAndTreatment() throws Exception {
        TestServer.update("insert into WORKORDER (WORKORDER_ID) values (9317071)");
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID) values (9317071, 9317071)");
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) "
                + "values (9317071, 'SSA9317071', 1, 0), (9317072, 'SSA9317072', 1, 0), (9317073, 'SSA9317073', 1, 0)");
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, REPLACEMENTWORKORDERLINE_ID) values (9317071, 9317071), (9317072, 9317071), (9317073, 9317071)");
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (9317071, 9317071), (9317072, 9317072), (9317073, 9317071)");
        TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID) values (9317071, 9317071, 9317071), (9317072, 9317072, 9317071)");
        // (item, customer, work order, batch, location, item types, treatment types, from, to)
        String found = TestServer.inTransaction(() -> ids(Main.getBean(IPDUniqueItemNonPool.class).getUniqueItemsForOutscanWorkOrdersInBatch(-1, -1, 9317071, -1,
                9317071, null, new ArrayList<Long>(Arrays.asList(9317071L)), null, null)));
        // Location 9317071 together with treatment list [9317071] leaves only item 9317071: item
        // 9317072 fails on location and item 9317073 on the flag.
        assertEquals("9317071", found);
    }

    @Test
    public void newCleanroomBatchLineGoesOnTheRouteOfTheDistributionPointsDeliveryPoint() throws Exception {
        // Tomorrow's day of week in ABSUtil numbering. Both routes drive on that day, so the
        // choice between them can rest only on the delivery point.
        long drivingDay = ABSUtil.getABSDayOfWeek(new java.util.Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        // Distribution point 9317021 has delivery point 9317022. Customer 9317021 has one stop on
        // each route, at delivery points 9317021 and 9317022.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (9317021, 9317021, 1, 'SSA point', 'Y', 9317022)");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9317021, 9317021, 1, ?), (9317022, 9317022, 1, ?)", drivingDay, drivingDay);
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE) values "
                + "(9317021, 9317021, 9317021, 9317021, 1, 1, DATE '2026-01-01'), (9317022, 9317022, 9317021, 9317022, 2, 2, DATE '2026-01-01')");
        // The pool item is never stored; it is built in memory with the product, finishing method,
        // size and distribution point set.
        UniqueItemPool item = new UniqueItemPool(9317021L);
        item.setProduct(new Product(9317021L));
        item.setFinishingMethod(new FinishingMethod(9317021L));
        item.setSizeDefinition(new SizeDefinition(9317021L));
        item.setDistributionPoint(new DistributionPoint(9317021L));
        // the pool outscan passes (batch, item, distribution point, container, department, customer)
        TestServer.inTransaction(() -> Main.getBean(ScanProcedures.class).getCleanroombatchCustomerForProcessPoolOutscan(9317021L, item, 9317021L, "SSA", 9317021L,
                9317021L));
        // The procedure must write a CLEANROOMBATCHCUSTOMER row for batch 9317021 on route
        // 9317022, the route whose stop is at the distribution point's delivery point.
        assertEquals(9317022L, TestServer.number("select ROUTE_ID from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = 9317021"));
    }

    @Test
    public void purchaseInfoIsThatOfTheProductAndSize() throws Exception {
        TestServer.update("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, SUPPLIER_ID, STOCKROOM_ID) values (9317031, 9317031, 9317031), (9317032, 9317032, 9317032)");
        TestServer.update("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, PURCHASEPRICE, LASTRECEIVEDATE, "
                + "WORKORDERLINE_ID) values (9317031, 9317031, 9317031, 9317031, 10, DATE '2026-02-01', 9317031), "
                + "(9317032, 9317032, 9317031, 9317031, 12, DATE '2026-01-01', null), (9317033, 9317032, 9317032, 9317031, 14, DATE '2025-01-01', null)");
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID) values (9317031, 9317031)");
        // Product 9317031 has default supplier 9317032. That supplier's product price is 7 from a
        // start date already past and 8 from a future start date.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, SUPPLIER_ID) values (9317031, 'SSA31', 1, 9317032)");
        TestServer.update("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID) values (9317031, 9317031), (9317032, 9317032)");
        TestServer.update("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIERPRODUCT_ID) "
                + "values (9317031, 9317031, 9317031, 9317031), (9317032, 9317031, 9317031, 9317032)");
        TestServer.update("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) "
                + "values (9317031, 9317031, DATE '2026-01-01', 5), (9317032, 9317032, DATE '2026-01-01', 7), (9317033, 9317032, DATE '2099-01-01', 8)");
        IPDUniqueItemFixedInfo pd = Main.getBean(IPDUniqueItemFixedInfo.class);
        // All three lookups use the current date as reference, so the price with the future start
        // date is not yet valid.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        // ScanProcedures passes (stock room or -1, work order, product, size, grade, date), (stock room, product, size, grade, date)
        // and (stock room or -1, product, size, date)
        String found = TestServer.inTransaction(() -> {
            UniqueItemFixedInfo viaWorkOrder = new UniqueItemFixedInfo(9317031L);
            pd.getFIFOPurchaseInfoViaWO(viaWorkOrder, -1L, 9317031L, 9317031L, 9317031L, -1L, today);
            UniqueItemFixedInfo oldest = new UniqueItemFixedInfo(9317032L);
            pd.getOldestFIFOPurchaseInfo(oldest, 9317031L, 9317031L, 9317031L, -1L, today);
            UniqueItemFixedInfo defaultSupplier = new UniqueItemFixedInfo(9317033L);
            // With -1 as stock room, the lookup falls to supplier 9317032 of the product and its
            // price 7, which is valid today.
            pd.getDefaultSupplierPurchaseInfo(defaultSupplier, -1L, 9317031L, 9317031L, today);
            return viaWorkOrder.getPurchaseOrderLine().getID() + " " + viaWorkOrder.getPurchasePrice() + "|" + oldest.getPurchaseOrderLine().getID() + "|"
                    + defaultSupplier.getSupplier().getID() + " " + defaultSupplier.getPurchasePrice();
        });
        assertEquals("9317031 10.0|9317031|9317032 7.0", found);
    }

    @Test
    public void latestAssignDateOfAReservationIsOfItsGrade() throws Exception {
        // Both issues are of stock definition 9317041 and differ in original grade. The later
        // assign date belongs to grade 9317042.
        TestServer.update("insert into ISSUEHISTORY (ISSUEHISTORY_ID, ORIGINALSTOCKDEFPERITEM_ID, ORIGINALGRADE_ID, ASSIGNDATE) "
                + "values (9317041, 9317041, 9317041, DATE '2026-01-05'), (9317042, 9317041, 9317042, DATE '2026-02-05')");
        StockReservationPerGrade reservation = new StockReservationPerGrade(9317041L);
        reservation.setStockDefinitionPerItem(new StockDefinitionPerItem(9317041L));
        reservation.setQualityGrade(new QualityGrade(9317041L));
        // The reservation's grade is 9317041, so the expected maximum is the earlier date. This
        // shows the maximum is taken within the grade.
        assertEquals(java.sql.Date.valueOf("2026-01-05"), TestServer.inTransaction(() -> Main.getBean(IPDIssueHistory.class).getMaxAssignDate(reservation)));
    }

    @Test
    public void outscanContentsOfAMultiReadBatchAreOfTheFlags() throws Exception {
        TestServer.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, PROCESSED, EXCEPTION, REMOVED) "
                + "values (9317051, 9317051, 1, 'SSA51', 'N', 'N', 'N'), (9317052, 9317051, 1, 'SSA52', 'N', 'Y', 'N'), "
                + "(9317053, 9317051, 1, 'SSA53', 'Y', 'Y', 'N'), (9317054, 9317051, 1, 'SSA54', 'N', 'Y', 'Y')");
        // (batch, processed, exception, removed)
        assertEquals("9317052", ids(new ArrayList<>(TestServer.inTransaction(() -> Main.getBean(IPDMultiReadScanBatchContents.class)
                .getBatchContentsForOutscan(9317051, false, true, false)))));
    }

    @Test
    public void exceptionLinesOfAStackCheckAreTheExceptionsOnly() throws Exception {
        // Of the two lines of batch 9317061, only 9317062 is flagged as an exception.
        TestServer.update("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, EXCEPTION) "
                + "values (9317061, 9317061, 1, 'SSA61', 'N'), (9317062, 9317061, 1, 'SSA62', 'Y')");
        assertEquals("9317062", ids(new ArrayList<>(TestServer.inTransaction(() -> Main.getBean(IPDMultiReadScanBatchContents.class)
                .getExceptionLinesForStackCheckGrouped(9317061)))));
    }

    @Test
    public void specialSizeChargeLinesTakeTheInvoicedStatusOfTheirCharge() throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9317091, 9317091, 'SSA size', 1, 9317091)");
        // One issue of customer 9317091 with issue status 0, special-size charge status 0 and a
        // charge price of 5 falls within the invoice date passed below.
        TestServer.update("insert into ISSUEHISTORY (ISSUEHISTORY_ID, CUSTOMER_LINK_ID, PROCESSBUSINESSUNIT_ID, ASSIGNDATE, ISSUESTATUS, SPECIALSIZECHARGESTATUS, "
                + "SPECIALSIZECHARGEPRICE) values (9317091, 9317091, 1, DATE '2026-03-02', 0, 0, 5)");
        IPDIssueHistory pd = Main.getBean(IPDIssueHistory.class);
        Customer customer = new Customer(9317091L);
        java.sql.Date date = java.sql.Date.valueOf("2026-03-31");
        ArrayList<?> lines = TestServer.inTransaction(() -> pd.getLinesToInvoiceForSpecialSize(null, customer, date));
        assertEquals("9317091", ids(lines));
        TestServer.inTransaction(() -> {
            // With true as the last argument, the lines are marked invoiced against invoice
            // 9317091. The checks that follow show that only the special-size charge status
            // changes.
            pd.setLinesToInvoiced(lines, new obvatia.bl.billing.InvoiceHeader(9317091L), true);
            return null;
        });
        // the charge is not invoiced again; the issue itself is still to invoice
        assertEquals("", ids(TestServer.inTransaction(() -> pd.getLinesToInvoiceForSpecialSize(null, customer, date))));
        // ISSUESTATUS must still read 0 after the lines are marked invoiced.
        assertEquals(0L, TestServer.number("select ISSUESTATUS from ISSUEHISTORY where ISSUEHISTORY_ID = 9317091"));
    }
}
