/*
 * Builds one closed sort batch of plant 1 holding two garments of one wearer. It then checks the
 * contents the delivery manager returns for the Luumaki export: the sort string each garment takes
 * from its flags or its product list line, and the card number taken from a transport article. The
 * data is inserted in a nested server session that is opened once before the test and ended after
 * it. The read runs inside a test server transaction.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 export of a closed sort batch (9670301 of plant 1) to the Luumaki sorter: each garment gets
 * as sort string the first non-blank sort address of its flags (by priority), else the sort
 * address of its customer's product list line in the batch's plant, and carries as card number
 * the transport article of the standard delivery of its wearer's distribution point that delivers
 * the article. Garment 9670381 has a blank and an 'R12' flag, garment 9670382 has no flag.
 * Ids 9670300...
 */
public class SortBatchLuumakiExportTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Status 2 makes the batch closed, and its PLANT_ID 1 is the plant whose sort address is
        // looked up for the product list line.
        TestServer.update("insert into SORTBATCH (SORTBATCH_ID, PLANT_ID, BATCHNUMBER, BATCHDATE, STATUS) values (9670301, 1, 9670301, DATE '2026-11-01', 2)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9670321, 96703210, 'Sorted customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9670331, 9670321, 1)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (9670341, 9670331, 1)");
        // Wearer 9670351 is employed at distribution point 9670341, which ties both garments to
        // that point's standard delivery.
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9670361, 9670351, 9670341, 1)");
        // For each garment the loop writes a unique item with primary id 'LUU' plus its id, a
        // non-pool row on the employment, and a batch content row. That row has id item + 20 and
        // position item - 9670380, so 9670381 sits at position 1 and 9670382 at position 2.
        for (long item = 9670381; item <= 9670382; item++) {
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "POOLITEM) values (?, ?, 1, 9670321, 9670371, 9670372, 9670373, 0)", item, "LUU" + item);
            TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (?, 9670361)", item);
            TestServer.update("insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, CUSTOMER_ID, WEARER_ID, UNIQUEITEM_ID, POSITION) "
                    + "values (?, 9670301, 9670321, 9670351, ?, ?)", item + 20, item, item - 9670380);
        }
        // Flag LU1 comes first by priority but its sort address is blank, so the garment carrying
        // both flags is expected to get LU2's 'R12'.
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, SORTADDRESS, ACTIVE) values (9670391, 'LU1', 1, ' ', 'Y')");
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, SORTADDRESS, ACTIVE) values (9670392, 'LU2', 2, 'R12', 'Y')");
        TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (9670391, 9670381, 9670391, DATE '2026-10-01')");
        TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (9670392, 9670381, 9670392, DATE '2026-10-01')");
        // The product list line matches the garments' product, size and finishing and is active
        // around the batch date. PLPCSORTADDRESS gives it 'S07' for plant 1, which is the fallback
        // for the garment without flags.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (9670393, 9670321, 9670371, 9670372, 9670373, DATE '2020-01-01', DATE '2099-12-31')");
        TestServer.update("insert into PLPCSORTADDRESS (PRODUCTLISTPERCUSTOMER_ID, PLANT_ID, SORTADDRESS) values (9670393, 1, 'S07')");
        // The card number comes from transport article CART9 on the standard delivery of point
        // 9670341. That delivery's line points at the point's product list row for the same
        // article, so both garments expect CART9.
        TestServer.update("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (9670312, 'CART9')");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, TRANSPORTARTICLE_ID) values (9670311, 9670341, 9670312)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9670314, 9670393, 9670341, 9670371, 9670372, 9670373)");
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID) values (9670313, 9670311, 9670314)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void garmentsGetTheirSortAddressAndTransportArticle() throws Exception {
        // The test expects the garment at position 1, the flagged one, first in the returned list.
        ArrayList contents = TestServer.inTransaction(() -> mgr.getSortBatchContentsForLuumakiExport(9670301L));
        assertEquals(2, contents.size());
        SortBatchContents flagged = (SortBatchContents) contents.get(0);
        SortBatchContents plain = (SortBatchContents) contents.get(1);
        assertEquals(9670381L, flagged.getUniqueItemNonPool().getID());
        assertEquals("R12", flagged.getSortString());
        assertEquals("S07", plain.getSortString());
        assertEquals("CART9", flagged.getUniqueItemNonPool().getWearerEmployment().getCardNumber());
        assertEquals("CART9", plain.getUniqueItemNonPool().getWearerEmployment().getCardNumber());
    }
}
