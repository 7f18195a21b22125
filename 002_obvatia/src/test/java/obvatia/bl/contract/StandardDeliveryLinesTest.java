package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: a standard delivery of a distribution point with its lines, kept through the contract
 * manager as the standard delivery screen does: a line of a product new at the point creates the
 * point's product line at the end of its count order, a line of a known product reuses it, and the
 * product line goes with its last standard delivery line. Ids 8700001...
 */
public class StandardDeliveryLinesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8700001, 8700001, 'Std del customer')");
        // Point 8700001 serves the first test and point 8700002 the third. The tests share no
        // product line, so their order does not matter.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700001, 8700001)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700001, 8700001)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700002, 8700001)");
        // the point's line of product 8700001 size 8700001 finishing method 8700001, fourth to count
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (8700001, 8700001, 8700001, 8700001, 8700001, 4)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * An unsaved line with an amount for day 1 only. Its product line always has size 8700001 and
     * finishing method 8700001, so only point and product decide whether a product line is reused.
     */
    private static StandardDeliveryLine line(long dpID, long sdID, long productID, int mondayAmount) {
        ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
        plpd.setDistributionPoint(new DistributionPoint(dpID));
        plpd.setProduct(new Product(productID));
        plpd.setSizeDefinition(new SizeDefinition(8700001L));
        plpd.setFinishingMethod(new FinishingMethod(8700001L));
        StandardDeliveryLine sdl = new StandardDeliveryLine();
        sdl.setStandardDelivery(new StandardDelivery(sdID));
        sdl.setProductListPerDistrPoint(plpd);
        sdl.setDateActive(Date.valueOf("2026-01-05"));
        ArrayList<AmountPerDay> amounts = new ArrayList<AmountPerDay>();
        amounts.add(new AmountPerDay(new Day(1L), mondayAmount));
        sdl.setAllAmounts(amounts);
        return sdl;
    }


    @Test
    public void linesCreateReuseAndDropTheProductLineOfThePoint() throws Exception {
        StandardDelivery sd = new StandardDelivery();
        sd.setDistributionPoint(new DistributionPoint(8700001L));
        sd.setSequenceNumber((byte) 1);
        // The returned id is that of the new standard delivery row.
        long sdID = mgr.addStandardDelivery(sd);
        assertEquals(8700001L, number("select DISTRIBUTIONPOINT_ID from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?", sdID));

        // a product new at the point: its product line is created fifth in the count order
        StandardDeliveryLine fresh = line(8700001L, sdID, 8700002L, 5);
        // The point's highest COUNTSEQUENCE is 4, so the new product line has to come out 5.
        long freshID = mgr.addStandardDeliveryLine(fresh, true, -1L);
        long freshPLPD = number("select PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", freshID);
        assertEquals(5L, number("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", freshPLPD));
        assertEquals(5L, number("select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? and DAY_ID = 1", freshID));

        // a known product reuses the point's line, which keeps its place
        long knownID = mgr.addStandardDeliveryLine(line(8700001L, sdID, 8700001L, 3), true, -1L);
        assertEquals(8700001L, number("select PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", knownID));
        assertEquals(4L, number("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 8700001"));

        // the grid saves a changed amount and a removed line in one go
        ArrayList<StandardDeliveryLine> grid = new ArrayList<StandardDeliveryLine>();
        StandardDeliveryLine known = (StandardDeliveryLine) mgr.getStandardDeliveryLine(knownID);
        // Only the amounts are taken from the built line; the id and product line stay those
        // loaded.
        known.setAllAmounts(line(8700001L, sdID, 8700001L, 7).getAllAmounts());
        known.setLocation("Ward 3");
        // The 'U' flag makes the grid save update this line; without it the changed amount would
        // not be checked against a stored row.
        known.setDbFlag('U');
        grid.add(known);
        mgr.saveAllStandardDeliveryLines(grid);
        assertEquals(7L, number("select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? and DAY_ID = 1", knownID));
        assertEquals("Ward 3", TestServer.query("select LOCATION from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", knownID));

        // a product line goes with its last standard delivery line
        mgr.deleteStandardDeliveryLine(freshID);
        // number gives -1 when no row comes back, so -1 means the product line is gone. The
        // "having" below turns a zero count into no row for the same reason.
        assertEquals(-1L, number("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", freshPLPD));
        assertEquals(-1L, number("select count(*) from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? having count(*) > 0", freshID));
        mgr.deleteStandardDeliveryLine(knownID);
        assertNull(TestServer.query("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 8700001"));

        // Deleted after its lines, so no line is left pointing at it.
        mgr.deleteStandardDelivery(sdID);
        assertNull(TestServer.query("select STANDARDDELIVERY_ID from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?", sdID));
    }

    /** Moving a product line up the count order of the point swaps it with the one above; the portal reorders all. */
    @Test
    public void countSequencesOfTwoProductLinesAreSwapped() throws Exception {
        // Product lines of point 8700003 without size or finishing method; only COUNTSEQUENCE
        // matters here.
        String plpd = "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) "
                + "values (?, 8700003, ?, ?)";
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700003, 8700001)");
        TestServer.update(plpd, 8700031, 8700031, 1);
        TestServer.update(plpd, 8700032, 8700032, 2);
        // 8700032 at 2 and 8700031 at 1 trade places.
        mgr.swapPLPDPCountSequences(8700032L, 8700031L);
        String seq = "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        assertEquals(1L, number(seq, 8700032));
        assertEquals(2L, number(seq, 8700031));

        // the web portal sends the whole new order: A B C becomes C A B
        TestServer.update(plpd, 8700033, 8700033, 3);
        // The first array is the order after the swap (32, 31, 33) and the second the new one.
        // Each product line takes its place in the new order: 33 → 1, 32 → 2, 31 → 3.
        mgr.swapPLPDPCountSequencesForWeb(new long[] { 8700032L, 8700031L, 8700033L }, new long[] { 8700033L, 8700032L, 8700031L }, 1L);
        assertEquals(1L, number(seq, 8700033));
        assertEquals(2L, number(seq, 8700032));
        assertEquals(3L, number(seq, 8700031));
    }

    /**
     * A line changed together with its product line (change flag 1) stores both; the standard
     * delivery's save clears the recalculation mark of its lines and turns the planned quantity of
     * its product lines into last year's when asked.
     */
    @Test
    public void lineChangeStoresItsProductLineAndTheDeliveryClearsRecalculation() throws Exception {
        StandardDelivery sd = new StandardDelivery();
        sd.setDistributionPoint(new DistributionPoint(8700002L));
        sd.setSequenceNumber((byte) 2);
        long sdID = mgr.addStandardDelivery(sd);
        long lineID = mgr.addStandardDeliveryLine(line(8700002L, sdID, 8700003L, 2), true, -1L);
        // Set straight in the table so that the delivery's save below has a mark to clear.
        TestServer.update("update STANDARDDELIVERYLINE set RECALCULATEMINSTOCKQTY = 'Y' where STANDARDDELIVERYLINE_ID = ?", lineID);

        StandardDeliveryLine loaded = (StandardDeliveryLine) mgr.getStandardDeliveryLine(lineID);
        loaded.getProductListPerDistrPoint().setFreeOfChargeQuantity(6);
        loaded.setQtyFreeOfCharge(6);
        loaded.setChangeFlags(1);
        mgr.updateStandardDeliveryLine(loaded, false, -1L);
        long plpdID = loaded.getProductListPerDistrPoint().getID();
        assertEquals(6L, number("select FREEOFCHARGEQUANTITY from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID));
        assertEquals(6L, number("select QTYFREEOFCHARGE from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", lineID));
        // the rest of the product line is stored as loaded: it keeps its place in the count order
        assertEquals(loaded.getProductListPerDistrPoint().getCountSequence(),
                number("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID));
        // Ensures the equality above compares a real place, not two default zeros.
        assertEquals(true, loaded.getProductListPerDistrPoint().getCountSequence() > 0);

        // 240 is planned for this year so the move to last year can be seen.
        mgr.updatePLPDQtyCurrentYear(plpdID, 240L);
        assertEquals(240L, number("select PLANNEDDELQTYCURRENTYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID));

        // Point 8700002 with sequence 2 is the delivery sdID created above.
        StandardDelivery stored = mgr.getStandardDelivery(8700002L, (byte) 2);
        stored.setTruckLoadPosition("B2");
        mgr.updateStandardDelivery(stored, true, true, false);
        assertEquals("B2", TestServer.query("select TRUCKLOADPOSITION from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?", sdID));
        assertEquals("N", TestServer.query("select RECALCULATEMINSTOCKQTY from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", lineID));
        // the planned quantity of the delivery's product lines becomes last year's
        assertEquals(240L, number("select DELQTYPREVYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID));
        // The 240 now sits in DELQTYPREVYEAR and this year's planned quantity starts again at 0.
        assertEquals(0L, number("select PLANNEDDELQTYCURRENTYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID));
    }
}
