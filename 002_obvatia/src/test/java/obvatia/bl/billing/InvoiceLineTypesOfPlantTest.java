package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7 manual invoice maintenance: whether the tax (18), minimum invoice amount (17) and special
 * charge (16) lines can be made for an invoice (BillingService.isInvoiceLineTypeDefinedForPlant)
 * follows the invoice line types of the plant of the user's unit (PLANTINVOICELINETYPE); other
 * line types are not asked. Ids 9980801...
 */
public class InvoiceLineTypesOfPlantTest {

    /**
     * Each of the two plants gets a business unit with the same id, so ID and ID + 1 name both the
     * plant and its unit.
     */
    private static final long ID = 9980801;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The codes B16L0 and B16L1 differ per plant; the second plant gets no
        // PLANTINVOICELINETYPE row at all.
        for (int p = 0; p < 2; p++) {
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Line type plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", ID + p, "B16L" + p);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Line type unit', ?)", ID + p, "B16L" + p, ID + p);
        }
        // the first plant invoices tax lines (seeded line type 18), the second none of the three
        TestServer.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 18, 1)", ID);
    }

    /** Runs the call in a session of the unit of the plant. */
    private static <R> R inPlant(long plantId, Callable<R> call) throws Exception {
        // The session's unit must carry its plant, because the check reads the line types of the
        // plant of the session's unit.
        Plant plant = new Plant(plantId);
        Session session = AppServer.getInstance().createDummySession(plant);
        BusinessUnit bu = new BusinessUnit(plantId);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return TestServer.inTransaction(call);
        } finally {
            // Ending the nested session in finally keeps a failed call from leaving this plant's
            // session open for the next call.
            AppServer.endNestedSession();
        }
    }

    private static boolean defined(long plantId, int type) throws Exception {
        return inPlant(plantId, () -> Main.getBean(BillingService.class).isInvoiceLineTypeDefinedForPlant(type));
    }

    @Test
    public void lineTypesFollowThePlant() throws Exception {
        assertEquals(true, defined(ID, 18));
        assertEquals(false, defined(ID, 17));
        assertEquals(false, defined(ID, 16));
        // The second plant has no line type rows, so even type 18 is not defined there.
        assertEquals(false, defined(ID + 1, 18));
    }

    @Test
    public void otherLineTypesAreRefused() throws Exception {
        try {
            defined(ID, 13);
            fail("only line types 16, 17 and 18 are asked");
        } catch (ServerArchipelException e) {
            // The message text is compared exactly, so a change to the wording of the server
            // message fails this test.
            assertEquals("Wrong parameter: invoice line type 13!", e.getMessage());
        }
    }
}
