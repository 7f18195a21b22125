package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6: the checks InvoiceFinalization.finalizeInvoices makes before it numbers any invoice, called
 * the way the invoice job calls it (a fresh prototype bean in a session of the business unit).
 */
public class InvoiceFinalizationTest {

    /** Callback of the caller: keeps the messages and the error messages. */
    static class Callback extends CallbackObject {
        private static final long serialVersionUID = 1L;
        final List<String> messages = new ArrayList<String>();
        final List<String> errors = new ArrayList<String>();

        Callback() {
            super("FINALIZETEST");
        }

        @Override
        public void setMessage(String message) {
            messages.add(message);
        }

        @Override
        public void setErrorMessage(String message) {
            errors.add(message);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Unit 9504 of plant 1, with the code the session below gives it.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9504, 'TBFIN', 'Finalization test', 1)");
    }

    /**
     * Returns what finalizeInvoices returns; the test expects null when nothing is finalized.
     */
    private static ArrayList finalize(Callback callback, ArrayList invoices) throws Exception {
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(9504);
        bu.setCode("TBFIN");
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        // Ended in finally, so a failing run does not leave the nested session active for the next
        // call.
        AppServer.startNestedSession(session);
        try {
            return BillingServiceTest.inTransaction().run(() -> {
                // The bean is fetched inside the transaction, once per call.
                InvoiceFinalization finalization = Main.getBean(InvoiceFinalization.class);
                return finalization.finalizeInvoices(new ProxyCallbackProgressListener(callback), invoices, 0, 0, -1, -1, null);
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void nothingIsFinalizedWithoutInvoiceLineTypesOrInvoices() throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // the plant has no invoice line types: the run stops before it touches the invoices
        ArrayList invoices = new ArrayList();
        invoices.add(new InvoiceHeader(9504));
        Callback callback = new Callback();
        // The run stops with exactly one error and returns null.
        assertNull(finalize(callback, invoices));
        assertEquals(1, callback.errors.size());
        assertEquals(res.getString("msgNo_invoice_line"), callback.errors.get(0));

        // with the rent line type enabled for the plant, an empty selection finalizes nothing
        TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (9504, 'Rent', 1)");
        TestServer.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (1, 9504, 1)");
        callback = new Callback();
        assertNull(finalize(callback, new ArrayList()));
        assertTrue(callback.errors.toString(), callback.errors.isEmpty());
        assertTrue(callback.messages.toString(), callback.messages.contains(res.getString("msgNo_test_invoices")));
    }
}
