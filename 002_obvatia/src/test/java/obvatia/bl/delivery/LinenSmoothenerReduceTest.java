package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 linen smoothener: with less of an article available than the pre-packing notes ask for, the
 * shortfall is spread over the notes' lines by the weight of their reduce factor (plant settings:
 * default reduce factor 4, factor 4 weighs 1, factor 0 is never reduced), rounded up and, for a
 * department packing standard amounts, up to whole bundles; the bulk note takes the sums of its
 * linked notes and all become new notes. Article 9670201 on notes 9670211 (factor 4, 30 pieces,
 * linked to bulk note 9670214), 9670212 (factor 4, 20 pieces in bundles of 5, standard pack
 * department) and 9670213 (factor 0, 10 pieces); 45 available. Ids 9670200...
 */
public class LinenSmoothenerReduceTest {

    private static IDeliveryMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The insert runs only when the plant has no setting of that name yet, so a value already
        // in the database is kept and the amounts below assume it matches.
        String setting = "insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                + "DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) select ?, 1, 'Delivery', ?, ?, ?, 'Y', 'N', ?, 'Y', 1, CURRENT_TIMESTAMP from DUAL "
                + "where not exists (select 1 from SYSTEMSETTING where NAME = ? and PLANT_ID = 1)";
        for (String[] s : new String[][] { { "DEFAULTREDUCEFACTOR", "4", "I" }, { "REDUCEFACTORA", "0.25", "F" }, { "REDUCEFACTORB", "0.5", "F" },
                { "REDUCEFACTORC", "0.75", "F" } }) {
            // The value is passed twice, as the setting's value and as its factory default.
            TestServer.update(setting, s[0], s[1], s[2], s[1], "Linen smoothener " + s[0], s[0]);
        }
        // Rebuilt after the inserts so the settings list includes the reduce factors just written.
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Remembered so endSession clears the business unit only when it was set here.
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PACKINGSTATUS) values (9670251, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9670221, 96702210, 'Smoothened customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, STANDARDPACKAMOUNT) values (9670231, 9670221, 1, 'N')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, STANDARDPACKAMOUNT) values (9670232, 9670221, 2, 'Y')");
        // The bulk note is inserted before 9670211, which refers to it.
        note(9670214, null, 9670231, 4);
        note(9670211, 9670214L, 9670231, 4);
        note(9670212, null, 9670232, 4);
        note(9670213, null, 9670231, 0);
        // The bulk note's line carries the same 30 pieces as its linked note's line and is
        // expected to follow it.
        line(9670261, 9670214, 30, 0);
        line(9670262, 9670211, 30, 0);
        line(9670263, 9670212, 20, 5);
        line(9670264, 9670213, 10, 0);
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static void note(long id, Long bulkID, long departmentID, int reduceFactor) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, BULKPACKINGNOTE_ID, ROUTECONTROL_ID, "
                + "REDUCEFACTOR, DELIVERYDATE, STATUS_ID) values (?, ?, 9670221, ?, ?, 9670251, ?, DATE '2026-11-05', "
                + "(select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '60'))", id, id, departmentID, bulkID, reduceFactor);
    }

    private static void line(long id, long noteID, int toBeDelivered, int bundleQty) throws Exception {
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, STANDARDAMOUNT, "
                + "BUNDLEQTY, REDUCEQUANTITY) values (?, ?, 9670201, ?, 0, ?, 0)", id, noteID, toBeDelivered, bundleQty);
    }

    private static int toBeDelivered(long lineID) throws Exception {
        return ((Number) TestServer.query("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", lineID)).intValue();
    }

    @Test
    public void shortfallIsSpreadOverTheNotesByTheirReduceFactor() throws Exception {
        // The bulk note 9670214 is not in the list; it changes only through its link to 9670211.
        ArrayList<Long> notes = new ArrayList<Long>(Arrays.asList(9670211L, 9670212L, 9670213L));
        ArrayList<DTOLinenSmoothenerQuantities> quantities = mgr.getReduceQuantitiesForLinenSmoothener(notes, new SelectionCriteria());
        assertEquals(1, quantities.size());
        // 60 = 30 + 20 + 10 over the three listed notes; the bulk line's 30 is not counted again.
        assertEquals(60, quantities.get(0).getQtyToDeliver());
        // 45 available leaves a shortfall of 15.
        quantities.get(0).setQtyAvailable(45);

        mgr.reduceQuantitiesForLinenSmoothener(new CallbackObject("dm16b-smoothener"), notes, quantities, "LS");

        // 15 short over a weight of 50: 30 % of each factor 4 line, rounded up; the bundles of 5 make 6 into 10
        assertEquals(21, toBeDelivered(9670262));
        // Rounding up means 9 + 10 = 19 is taken off against a shortfall of 15, so 41 of the 45
        // are delivered.
        assertEquals(10, toBeDelivered(9670263));
        // The factor 0 line keeps its 10 pieces.
        assertEquals(10, toBeDelivered(9670264));
        // REDUCEQUANTITY holds the 9 taken off the 30.
        assertEquals(9, ((Number) TestServer.query("select REDUCEQUANTITY from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9670262")).intValue());
        // the bulk note follows its linked note
        assertEquals(21, toBeDelivered(9670261));
        assertEquals(9, ((Number) TestServer.query("select REDUCEQUANTITY from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9670261")).intValue());
        // Status code 10 replaces the pre-packing 60.
        assertEquals("10", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = 9670211"));
        // The route control goes from packing status 0 to 2.
        assertEquals(2, ((Number) TestServer.query("select PACKINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 9670251")).intValue());
    }
}
