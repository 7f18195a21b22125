/*
 * Seeds one invoice header of a route control that another business unit invoiced. It then runs
 * validateParameters of the direct US generator in a dummy session bound to a different unit and
 * expects refusal. The nested session is ended in finally, so a failed assertion does not leave it
 * open.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertFalse;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The direct US run on route controls refuses a route control that already has invoices of
 * another business unit.
 */
public class InvoiceGeneratorDirectUSTest {

    private static final long BU = 9573000;
    private static final long OTHER_BU = 9573001;
    private static final long ROUTECONTROL = 9573000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The route control's only invoice belongs to OTHER_BU.
        update("insert into INVOICEHEADER (INVOICEHEADER_ID, ROUTECONTROL_ID, INVOICEBUSINESSUNIT_ID) values (9573000, ?, ?)", ROUTECONTROL, OTHER_BU);
    }

    @Test
    public void routeControlInvoicedByAnotherBusinessUnitIsRefused() throws Exception {
        // Dummy session of plant 1 whose business unit BU differs from the header's unit.
        Session session = AppServer.getInstance().createDummySession(new Plant(1));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setPlant(new Plant(1));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            boolean valid = TestServer.inTransaction(() -> Main.getBean(InvoiceGeneratorDirectUS.class)
                    .validateParameters(new RouteControl(ROUTECONTROL)));
            assertFalse(valid);
        } finally {
            AppServer.endNestedSession();
        }
    }
}
