package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DELIVERYVARIATIONS.PROCESSED is the 'Y'/'N' flag the SQL writes and compares with
 * (the note lookup of the delivery manager passes it as a string): a variation the manager puts on
 * a note is stored 'Y' and found with "Y", an open one stays 'N'. Ids 99580xx.
 */
public class DeliveryVariationProcessedFlagTest {

    /**
     * All fixture rows share this id; the second variation uses ID + 1.
     */
    private static final long ID = 9958001;
    private static final Date DELIVERY = Date.valueOf("2026-11-19");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Flag customer', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Flag ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Flag point', 'Y')", ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'FLAGTOWEL', 'Flag towel')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'FLS')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'FLF')", ID);
        // The note is stored with status PN 10 and origin 1.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, "
                + "TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)",
                ID, ID, ID, ID, ID, DELIVERY);
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) values (?, ?, ?, ?, ?, 3, 3, CURRENT_TIMESTAMP)", ID, ID, ID, ID, ID);
        // ID is on the note's delivery date; ID + 1 is a day later, so it cannot go on the note.
        // PROCESSED is not given here.
        for (long id = ID; id <= ID + 1; id++) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 2, 1, CURRENT_TIMESTAMP)", id, ID, ID, ID, ID,
                    id == ID ? DELIVERY : Date.valueOf("2026-11-20"));
        }
    }

    /** The job: the variation added to the note is 'Y' and the note is found by the "Y" lookup. */
    @Test
    public void processedVariationIsFlaggedYAndFindsItsNote() throws Exception {
        // Freshly inserted, the variation reads 'N'.
        assertEquals("N", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", ID));
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(ID);
        // Adds only variation ID to the note read back from the manager.
        mgr.addToDeliveryNote(mgr.getPackingNote(ID, true, false, false), ids);
        assertEquals("Y", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", ID));
        // The lookup passes the flag as the string "Y" and must find the note.
        assertEquals(ID, mgr.getPackingNoteFromDeliveryVariations(ID, ID, ID, ID, DELIVERY.getTime(), "Y").getID());
        // read back: only the open variation of the next day is left when processed ones are filtered
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("distributionPoint", 1, Long.valueOf(ID), 9);
        ArrayList<?> open = mgr.getAllDeliveryVariationssLoadOpt(sc, false, false, true);
        // Variation ID is now processed, so only the next day's ID + 1 is left.
        assertEquals(1, open.size());
        assertEquals(ID + 1, ((DeliveryVariations) open.get(0)).getID());
    }
}
