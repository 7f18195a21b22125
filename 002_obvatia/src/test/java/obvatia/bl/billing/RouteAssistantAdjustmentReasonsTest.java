package obvatia.bl.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjustment reasons sent to the route assistant's hand-helds
 * (RouteAssistantWebServices.exportAdjReasonsXML): only the reason codes flagged for the hand-held
 * with an invoice adjustment above 0 are listed.
 */
public class RouteAssistantAdjustmentReasonsTest {

    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        // The bean calls need a session, which is ended after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Only M4HH1 has both the hand-held flag Y and an invoice adjustment above 0; M4HH2 fails
        // on the flag, M4HH3 on the adjustment.
        Object[][] codes = { { 9900201L, "M4HH1", "Y", 1 }, { 9900202L, "M4HH2", "N", 1 }, { 9900203L, "M4HH3", "Y", 0 } };
        for (Object[] c : codes) {
            TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, EXPORTTOHANDHELD, INVOICEADJUSTMENT, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, ?, 1, CURRENT_TIMESTAMP)", c);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyHandHeldReasonsWithAnInvoiceAdjustmentAreExported() throws Exception {
        String xml = TestServer.inTransaction(() -> Main.getBean(RouteAssistantWebServices.class).exportAdjReasonsXML(new Language(1L)));
        assertTrue(xml, xml.contains("<ReasonCode>M4HH1</ReasonCode>"));
        assertFalse(xml, xml.contains("M4HH2"));
        assertFalse(xml, xml.contains("M4HH3"));
    }

    /**
     * Call data of an upload cut off inside the voice recording is not read; the import logs it
     * without the voice data and goes on without the call.
     */
    @Test
    public void cutOffCallDataIsSkipped() throws Exception {
        // The upload ends inside the Wav element, with no closing tags.
        String calls = "<AllCallData><CallData CallNr=\"7\"><Notes>Door 3</Notes><Wav>UklGRiQAAABXQVZF";
        // Null is expected when the cut-off call is skipped.
        assertNull(TestServer.inTransaction(() -> Main.getBean(RouteAssistantWebServices.class).importCallXML("7", calls, "P1", "PDA1")));
    }
}
