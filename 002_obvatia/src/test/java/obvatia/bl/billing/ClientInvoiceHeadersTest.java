package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the invoices of the residential clients of a customer, as the client invoice screen lists them
 * through the billing service: only invoice headers with a client part, by the criteria of the
 * screen, only those of a route when asked. Customer 9740201; invoices 9740201 (client, on route
 * control 9740201), 9740202 (client, no route), 9740203 (customer invoice), 9740204 (client invoice
 * of customer 9740202).
 */
public class ClientInvoiceHeadersTest {

    private static final long CUSTOMER = 9740201;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Invoice i gets number 9740210 - i: 9740201 gets 9740209 and 9740202 gets 9740208. Listed
        // by invoice number, 9740202 therefore comes first.
        for (int i = 1; i <= 4; i++) {
            long id = 9740200 + i;
            // Invoice 4 belongs to customer 9740202 and must be left out of the list.
            long customer = i == 4 ? 9740202 : CUSTOMER;
            TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DOCUMENTTYPE, INVOICETYPE, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ROUTECONTROL_ID, STARTDATE, ENDDATE) values (?, ?, ?, 1, 1, 1, ?, ?, ?, ?, ?)", id,
                    9740210 - i, Date.valueOf("2031-04-30"), customer, customer, i == 1 ? Long.valueOf(9740201) : null, Date.valueOf("2031-04-01"),
                    Date.valueOf("2031-04-30"));
            // Invoice 3 gets no client row, which makes it a customer invoice that the listing
            // must skip.
            if (i != 3) {
                TestServer.update("insert into INVOICEHEADERCLIENT (INVOICEHEADERCLIENT_ID, INVOICEHEADER_ID, CLIENTNUMBER, NAME) values (?, ?, ?, 'Resident')",
                        id, id, Long.valueOf(i));
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<Long> invoices(boolean onlyWithRouteControl) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects by customer and end date, as the client invoice screen does.
        sc.addCondition("customer", 1, Long.valueOf(CUSTOMER), 9);
        sc.addCondition("enddate", 1, Date.valueOf("2031-04-30"), 9);
        ArrayList<?> headers = TestServer.inTransaction(() -> Main.getBean(BillingService.class).getAllClientInvoiceHeaders(sc, null, onlyWithRouteControl));
        List<Long> ids = new ArrayList<Long>();
        for (Object header : headers) {
            ids.add(Long.valueOf(((InvoiceHeader) header).getID()));
        }
        return ids;
    }

    /** The client invoices of the customer by invoice number; with the route flag only the one of a route control. */
    @Test
    public void clientInvoicesOfTheCustomerAreListed() throws Exception {
        // Without the route flag both client invoices of the customer appear. With it, only
        // 9740201 appears, the one on a route control.
        assertEquals(List.of(9740202L, 9740201L), invoices(false));
        assertEquals(List.of(9740201L), invoices(true));
    }
}
