package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7 manual invoice maintenance: the minimum invoice amount line (type 17) made for an invoice of a
 * plant carries the plant's own type 17 invoice line type (its PLANTINVOICELINETYPE row), as the
 * invoice generators and the finalization take the plant's line types, not the first line type of
 * that type number. Ids 93600xx.
 */
public class PlantMinimumInvoiceLineTypeTest {

    private static final long PLANT = 9360001;
    private static final long OTHER_PLANT = 9360002;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The two plant ids are consecutive, so the loop covers both. Each unit gets the id of its
        // plant, which inPlant relies on.
        for (long p = PLANT; p <= OTHER_PLANT; p++) {
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Minimum line plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", p, "RV16C" + p);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Minimum line unit', ?)", p, "RV16C" + p, p);
        }
        // two minimum invoice amount line types: the lower id is the other plant's
        TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (9360011, 'Other plant minimum', 17)");
        TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (9360012, 'Own minimum', 17)");
        // If the first line type of type 17 were picked, the result would be the other plant's
        // 9360011 and the check on the id would fail.
        TestServer.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9360011, 1)", OTHER_PLANT);
        TestServer.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9360012, 1)", PLANT);
        // its texts in another language and in the session's language (1)
        TestServer.update("insert into INVOICELINETYPE_DESC (INVOICELINETYPE_ID, LANGUAGE_ID, DESCRIPTION) values (9360012, 9360098, 'Mindestbetrag')");
        TestServer.update("insert into INVOICELINETYPE_DESC (INVOICELINETYPE_ID, LANGUAGE_ID, DESCRIPTION) values (9360012, 1, 'Minimum amount')");
    }

    /** Runs the call in a session of the unit of the plant. */
    private static <R> R inPlant(long plantId, Callable<R> call) throws Exception {
        Plant plant = new Plant(plantId);
        Session session = AppServer.getInstance().createDummySession(plant);
        // The unit has the plant's id, as inserted in startServer.
        BusinessUnit bu = new BusinessUnit(plantId);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return TestServer.inTransaction(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void minimumLineTakesThePlantsOwnLineType() throws Exception {
        InvoiceLine minLine = inPlant(PLANT, () -> {
            InvoiceManualMaintenance maintenance = Main.getBean(InvoiceManualMaintenance.class);
            maintenance.refreshDBInfoForManualIH();
            Customer customer = new Customer(9360021);
            // Minimum 50 with one rent line of 30 subject to the minimum gives a minimum line of
            // 50 - 30 = 20.
            customer.setMinimumInvoiceAmount(50);
            InvoiceHeader invoice = new InvoiceHeader();
            invoice.setCustomer(customer);
            InvoiceLine rent = new InvoiceLine();
            rent.setAmount(30);
            rent.setSubjectToMinimum(true);
            ArrayList<InvoiceLine> lines = new ArrayList<InvoiceLine>();
            lines.add(rent);
            invoice.setInvoiceLines(lines);
            // create the line and add it to the invoice, not stored
            maintenance.updateMinimumInvoiceAmountLines(invoice, true, false, true, false, null);
            // The minimum line is added after the rent line, at index 1.
            return invoice.getInvoiceLines().get(1);
        });
        assertEquals(9360012L, minLine.getInvoiceLineType().getID());
        assertEquals(20.0, minLine.getAmount(), 0.001);
        // The description comes from the session's language 1, not from the other language's text.
        assertEquals("Minimum amount", minLine.getDescription());
    }
}
