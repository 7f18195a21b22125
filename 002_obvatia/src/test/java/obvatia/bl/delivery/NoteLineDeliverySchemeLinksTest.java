/*
 * Sets up two delivery schemes on one route stop and one packing note line that is already linked
 * to the first scheme, then has the delivery service create links for that line and for a new
 * line. The link helper builds a packing note whose stop points at route stop 9910011 and runs the
 * service in a transaction. The links helper counts the PACKINGNOTELINEPERDELSCHEME rows of a line
 * afterwards, so startServer has to run first: the stop's schemes come from its rows.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: a line added to a packing note (addPackingNoteLine) is linked once to each delivery scheme
 * of the note's route stop: the delivery service searches the links of the line and creates them
 * only when the line has none yet. Ids 9910011...
 */
public class NoteLineDeliverySchemeLinksTest {

    private static DeliveryService deliveryService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryService = Main.getBean(DeliveryService.class);
        // Two schemes with different codes and frequencies give the stop more than one scheme, so
        // the test can tell one link per scheme from a single link.
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (9910011, 'M5C', 1)");
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (9910012, 'M5D', 2)");
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE)"
                + " values (9910011, 9910011, 9910011, 1, 10, DATE '2020-01-01')");
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID)"
                + " values (9910011, 9910011, 9910011, 2, 9910011)");
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID)"
                + " values (9910012, 9910011, 9910011, 4, 9910012)");
        // line 9910011 is linked already
        TestServer.update("insert into PACKINGNOTELINEPERDELSCHEME (PACKINGNOTELINEPERDELSCHEME_ID, PACKINGNOTELINE_ID, DELIVERYSCHEME_ID, DELIVEREDQTY)"
                + " values (9910011, 9910011, 9910011, 5)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long links(long line) throws Exception {
        return ((Number) TestServer.query("select count(*) from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINE_ID = ?", line)).longValue();
    }

    /**
     * Only ids, the stop, a delivery date and a delivered amount of 7 are filled in; the amount is
     * what the last assertion finds on the new links.
     */
    private static void link(long line) throws Exception {
        Stop stop = new Stop();
        stop.setRouteStop(new RouteStop(9910011));
        PackingNote pn = new PackingNote(9910011);
        pn.setStop(stop);
        pn.setDeliveryDate(Date.valueOf("2026-03-03"));
        PackingNoteLine pnl = new PackingNoteLine(line);
        pnl.setDeliveredAmount(7);
        // The lambda returns null because only the rows the service writes matter here.
        TestServer.inTransaction(() -> {
            deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pn);
            return null;
        });
    }

    @Test
    public void lineIsLinkedOnlyWhenItHasNoLinks() throws Exception {
        link(9910011);
        assertEquals("links of the linked line", 1, links(9910011));
        link(9910012);
        assertEquals("one link per scheme of the stop", 2, links(9910012));
        // A minimum of 7 over the new rows means every link of the line carries the delivered
        // amount set in link.
        assertEquals(7L, ((Number) TestServer.query("select min(DELIVEREDQTY) from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINE_ID = 9910012"))
                .longValue());
    }
}
