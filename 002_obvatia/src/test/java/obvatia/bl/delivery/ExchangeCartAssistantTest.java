package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.LinenAssist.CleanCountStruct;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.LinenAssist.StockLevelStruct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12/G14 the exchange cart assistant of the linen assistant PDA: the connection test of a plant (with the ID code
 * lengths of the containers), the stock info of a scanned container at its distribution point (its stock lines with
 * the norm stock of the count day; a product not processed in the plant, an unknown or inactive container, a
 * container back in the plant with its packing note are answered by status), and the clean counts of the cart:
 * below the norm stock they become delivery variations, an internet order and a packing note of the point; on a
 * schedule with allocation a count below the standard quantity is packed on a note at once. Plant EA916, points
 * 9160001 and 9160003 (allocation) counted on Wednesday (day 3) for delivery on Thursday, point 9160002 holds a
 * product no unit of the plant processes. Ids 9160001...
 */
public class ExchangeCartAssistantTest {

    private static IDeliveryMgr mgr;
    /**
     * Remembers whether the setup set the server session's business unit, so endSession clears it
     * only in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Every insert below runs inside this nested session, and endSession closes it after the
        // last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // the counts are processed in a session of the caller's business unit (plant settings are read from it)
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9160001, 'EA street 1', 'EA city')");
        // The language is copied from plant 1, so that plant must exist in the test database.
        update("insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select 9160001, 'EA916', 'EA cart plant', 9160001, LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1");
        update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID, SYSTEMUSER_ID, TIMESTAMP) values "
                + "(9160001, 'EA916BU', 'EA unit', 9160001, 1, 1, 1, CURRENT_TIMESTAMP)");
        // The length 9 is what the connection test expects to find among the plant's ID code
        // lengths.
        update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH) values (9160001, 9160001, 3, 9)");
        update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9160001, 'E16', 'EA currency', 2, 2, 0)");
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, LANGUAGE_ID) select 9160001, 9160001, "
                + "'EA customer', 9160001, 9160001, LANGUAGE_ID from PLANT where PLANT_ID = 1");
        update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (9160001, 9160001, 4, 'EA ward', 10)");
        update("insert into ACTIVITY (ACTIVITY_ID, CODE) values (9160001, 'EA916A')");
        update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (9160001, 'EA916G', 9160001)");
        update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID) values (9160001, 9160001, 9160001)");
        update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9160001, 'EA16S')");
        update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9160001, 'EA16F')");
        // Only this product belongs to a group whose activity the customer has processed by unit
        // 9160001. Product 9160002 has no group, so no unit of the plant processes it.
        update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (9160001, 'EA16P', 9160001)");
        update("insert into PRODUCT (PRODUCT_ID, CODE) values (9160002, 'EA16X')");
        // The points get numbers 1 and 2 (the id minus 9160000).
        for (long dp = 9160001; dp <= 9160002; dp++) {
            update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9160001, ?, "
                    + "'EA cupboard', 'Y')", dp, dp - 9160000);
        }
        // point 1: line 1 (norm 20 on Wednesday, 9 on site), line 2 (norm only on Thursday); point 2: the product of no unit of the plant
        Object[][] lines = { { 9160011, 9160001, 9160001, 1, 9 }, { 9160012, 9160001, 9160001, 2, 0 }, { 9160013, 9160002, 9160002, 1, 0 } };
        for (Object[] l : lines) {
            update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, COUNTSEQUENCE, ONSITEQUANTITY, ORDERINGMETHOD) values (?, ?, ?, 9160001, 9160001, ?, ?, 1)", l);
        }
        update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9160011, 9160011, 3, 20)");
        // line 1 is delivered from a standard delivery of 3 on Thursdays, to delivery point 9160001
        update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (9160001, 'EA dock')");
        update("update DISTRIBUTIONPOINT set DELIVERYPOINT_ID = 9160001 where DISTRIBUTIONPOINT_ID = 9160001");
        update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (9160001, 'EA16', 9160001)");
        update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                + "values (9160011, 9160001, 9160001, 9160001, 9160001, DATE '2020-01-01')");
        update("update PRODUCTLISTPERDISTRIBPOINT set PRODUCTLISTPERCUSTOMER_ID = 9160011 where PRODUCTLISTPERDISTRIBPOINT_ID = 9160011");
        update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (9160001, 9160001, 1, 9160001)");
        update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values "
                + "(9160001, 9160001, 9160011, DATE '2020-01-01')");
        update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9160001, 4, 3)");
        // point 3, counted by a schedule with allocation (type 1): line 4 (norm 6 on Wednesday, standard 10 on Thursday), line 5 no norm
        update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) values "
                + "(9160003, 9160001, 3, 'EA shelf', 'Y', 9160001)");
        for (long line = 9160014; line <= 9160015; line++) {
            update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE, ORDERINGMETHOD) values (?, 9160011, 9160003, 9160001, 9160001, 9160001, ?, 1)",
                    line, line - 9160013);
        }
        update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9160014, 9160014, 3, 6)");
        update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, PLANTDEPARTMENT_ID) values (9160002, 9160003, 1, 9160001)");
        update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values "
                + "(9160002, 9160002, 9160014, DATE '2020-01-01')");
        // The count-day amount of 2 is never used: the allocation test expects Thursday's 10 as
        // the standard quantity.
        update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9160002, 3, 2)");
        update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9160002, 4, 10)");
        update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, CUSTOMER_ID, REPLENISHMENTTYPE) values (9160002, 'EA16AL', "
                + "'EA allocation', 9160001, 1)");
        update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (9160002, 9160002, 3, 4)");
        update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (9160003, 9160002, 9160003)");
        update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9160012, 9160012, 4, 5)");
        // Point 2 does have a Wednesday norm, so cart 2 is refused because of its product and not
        // for want of a norm.
        update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9160013, 9160013, 3, 7)");
        // counted on Wednesday, delivered on Thursday; replenished by internet order (type 0)
        update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, CUSTOMER_ID, REPLENISHMENTTYPE) values (9160001, 'EA16SC', "
                + "'EA count', 9160001, 0)");
        update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (9160001, 9160001, 3, 4)");
        // Points 1 and 2 are on this schedule. Point 3 is only on the allocation schedule.
        for (long dp = 9160001; dp <= 9160002; dp++) {
            update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, 9160001, ?)", dp, dp);
        }
        long atCustomer = AppServer.getInstance().getStayID(2, 20, AppServer.getInstance().getServerSession().getLocale());
        long inPlant = AppServer.getInstance().getStayID(2, 10, AppServer.getInstance().getServerSession().getLocale());
        // carts 1, 2 at points 1, 2; cart 3 inactive; cart 4 back in the plant from point 1 with its note 9160051
        Object[][] carts = { { 9160021, "EA916C1", 9160001, null, atCustomer, "2099-12-31" }, { 9160022, "EA916C2", 9160002, null, atCustomer, "2099-12-31" },
                { 9160023, "EA916C3", 9160001, null, atCustomer, "2020-01-01" }, { 9160024, "EA916C4", null, 9160001, inPlant, "2099-12-31" }, { 9160025, "EA916C5", 9160001, null, atCustomer, "2099-12-31" },
                { 9160026, "EA916C6", 9160003, null, atCustomer, "2099-12-31" } };
        for (Object[] c : carts) {
            // Every cart carries last note 9160051, but only the cart in the plant (cart 4) is
            // answered with that note.
            update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID, STAY_ID, DATEACTIVE, DATEINACTIVE, "
                    + "BUSINESSUNIT_ID, LASTNOTENUMBER, TIMESTAMP) values (?, ?, ?, ?, ?, DATE '2020-01-01', cast(? as date), 9160001, 9160051, "
                    + "CURRENT_TIMESTAMP)", c);
        }
        update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, TIMESTAMP) values "
                + "(9160051, 9160051, 9160001, 9160001, DATE '2026-06-10', CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Reset only what the setup changed.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void connectionTestGivesThePlantAndTheIDCodeLengths() throws Exception {
        PlantStruct plant = mgr.exchangeCartAssistTestConnection("EA916", "1");
        assertEquals(LinenAssistantPDA.STATUS_OK, plant.getStatusCode());
        assertEquals("EA cart plant", plant.getPlantName());
        // Comes from the UNIQUEIDCONFIGURATION length of the plant's unit.
        assertTrue(plant.getIDCodeRangesArray().contains(9));
        // An unknown plant code is refused by status, not by an exception.
        assertEquals(LinenAssistantPDA.STATUS_INVALIDPLANT, mgr.exchangeCartAssistTestConnection("EA9XX", "1").getStatusCode());
    }

    @Test
    public void containerAtItsPointGetsTheStockLinesOfTheCountDay() throws Exception {
        ContainerStruct info = mgr.getContainerStockInfo("EA916", "EA916C1", 3, "1");
        assertEquals(LinenAssistantPDA.STATUS_OK, info.getStatusCode());
        assertEquals(9160021L, info.getContainerID());
        assertEquals(2, info.getStockLevelsArray().size());
        StockLevelStruct line = (StockLevelStruct) info.getStockLevelsArray().get(0);
        assertEquals(9160011L, line.getPlpdID());
        assertEquals(20, line.getNormStock());
        // The stock level is the line's on-site quantity.
        assertEquals(9, line.getStockLevel());
        assertEquals(0, ((StockLevelStruct) info.getStockLevelsArray().get(1)).getNormStock());
    }

    @Test
    public void productNotProcessedInThePlantUnknownInactiveOrPackedContainerAreRefused() throws Exception {
        // Cart 2 sits at point 2, whose only product has no processing unit.
        assertEquals(LinenAssistantPDA.STATUS_PRODPROCESSID, mgr.getContainerStockInfo("EA916", "EA916C2", 3, "1").getStatusCode());
        assertEquals(LinenAssistantPDA.STATUS_CONTAINERNOTFOUND, mgr.getContainerStockInfo("EA916", "EA916XX", 3, "1").getStatusCode());
        assertEquals(LinenAssistantPDA.STATUS_CONTAINERNOTACTIVE, mgr.getContainerStockInfo("EA916", "EA916C3", 3, "1").getStatusCode());
        // not counted on Monday
        assertEquals(LinenAssistantPDA.STATUS_NOSTOCKEXISTS, mgr.getContainerStockInfo("EA916", "EA916C1", 1, "1").getStatusCode());
        ContainerStruct packed = mgr.getContainerStockInfo("EA916", "EA916C4", 3, "1");
        assertEquals(LinenAssistantPDA.STATUS_EXISTPACKINGNOTE, packed.getStatusCode());
        // The note id comes from the container's LASTNOTENUMBER.
        assertEquals(9160051L, packed.getPackingNote().getPackingNoteID());
    }

    @Test
    public void cleanCountsBelowTheNormStockBecomeDeliveryVariationsAndAnOrder() throws Exception {
        // Cart 5 is used rather than cart 1, because processing moves the cart into the plant.
        ContainerStruct done = mgr.processContainerCounts(counts("EA916", 9160025, 9160001, 3, 9160011, 12));
        assertEquals(LinenAssistantPDA.STATUS_OK, done.getStatusCode());
        // norm stock 20 on Wednesday, 12 clean in the cart: 8 more for Thursday, on the packing note generated for the point
        assertEquals(8, number("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9160001 and PRODUCT_ID = 9160001 and ORIGIN = 2"));
        long note = done.getPackingNote().getPackingNoteID();
        assertEquals(9160001, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", note));
        assertEquals(8, number("select VARIATIONAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = 9160001", note));
        // the cart is back in the plant with the note, coming from the point; the answer carries the point's stock lines
        assertEquals(AppServer.getInstance().getStayID(2, 10, AppServer.getInstance().getServerSession().getLocale()),
                number("select STAY_ID from CONTAINER where CONTAINER_ID = 9160025 and DISTRIBUTIONPOINT_ID is null and LASTDISTRIBUTIONPOINT_ID = 9160001"));
        assertEquals(1, number("select count(*) from CONTAINERSCAN where CONTAINER_ID = 9160025"));
        assertEquals(9160011L, ((StockLevelStruct) done.getStockLevelsArray().get(0)).getPlpdID());
        // The schedule has replenishment type 0, so the same 8 is also ordered on an internet
        // order.
        assertEquals(8, number("select sum(L.QUANTITY) from INTERNETORDERLINE L join INTERNETORDER O on O.INTERNETORDER_ID = L.INTERNETORDER_ID "
                + "where O.DISTRIBUTIONPOINT_ID = 9160001"));
    }

    @Test
    public void countsOfAnUnknownPlantOrContainerOrOfADayWithoutNormStockAreRefused() throws Exception {
        // Each call changes one input of an otherwise valid count of cart 1. Being refused, none
        // of them moves the cart.
        assertEquals(LinenAssistantPDA.STATUS_INVALIDPLANT, mgr.processContainerCounts(counts("EA9XX", 9160021, 9160001, 3, 9160011, 1)).getStatusCode());
        assertEquals(LinenAssistantPDA.STATUS_CONTAINERNOTFOUND, mgr.processContainerCounts(counts("EA916", 9169999, 9160001, 3, 9160011, 1)).getStatusCode());
        // no norm stock on Monday
        assertEquals(LinenAssistantPDA.STATUS_NODISTRPOINT, mgr.processContainerCounts(counts("EA916", 9160021, 9160001, 1, 9160011, 1)).getStatusCode());
    }

    /** With allocation only lines with a norm stock go out; a count below the standard quantity is packed on a note at once. */
    @Test
    public void withAllocationCountBelowTheStandardQuantityIsPackedDirectly() throws Exception {
        ContainerStruct info = mgr.getContainerStockInfo("EA916", "EA916C6", 3, "1");
        assertEquals(LinenAssistantPDA.STATUS_OK, info.getStatusCode());
        assertEquals(1, info.getStockLevelsArray().size());
        assertEquals(6, ((StockLevelStruct) info.getStockLevelsArray().get(0)).getNormStock());
        ContainerStruct done = mgr.processContainerCounts(counts("EA916", 9160026, 9160003, 3, 9160014, 4));
        assertEquals(LinenAssistantPDA.STATUS_OK, done.getStatusCode());
        long note = done.getPackingNote().getPackingNoteID();
        // Thursday's standard quantity 10, 4 in the cart: 6 to deliver
        assertEquals(6, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and STANDARDAMOUNT = 10 and VARIATIONAMOUNT = -4", note));
        // With allocation the note is the whole outcome, and no internet order is made.
        assertEquals(0, number("select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 9160003"));
    }

    /** The cart's clean count of one product line, as the handheld sends it. */
    private static InputProcessContainer counts(String plant, long container, long point, int countDay, long plpd, int clean) {
        // One clean count per call, enough for the single line each test counts.
        CleanCountStruct count = new CleanCountStruct();
        count.setPlpdID(plpd);
        count.setCleanCount(clean);
        InputProcessContainer input = new InputProcessContainer();
        input.setPlantCode(plant);
        input.setContainerID(container);
        input.setDistribPointID(point);
        input.setCountDay(countDay);
        input.setCleanCounts(new CleanCountStruct[] { count });
        return input;
    }
}
