/*
 * Inserts three containers in setup and weighs each through weigh(), which builds a soil ticket
 * for one customer, business unit 1 and a given day around a single line and hands that line to
 * the manager. The test weighs two containers on one day and one on the next. It then checks
 * through SQL that the first two lines landed on one ticket and the third on another.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 weighing containers through the delivery manager: the weight of a container is written as a
 * line on the customer's open soil ticket of the weighing day in the business unit; the first
 * weighing of the day creates that ticket (new, WN 10), later ones add lines to it, and a weighing
 * on another day gets a ticket of its own. Ids 973009x.
 */
public class ContainerWeighingTicketLineTest {

    /**
     * Customer of every ticket the test builds; the final count of two tickets for this customer
     * assumes no other rows use it.
     */
    private static final long CUSTOMER = 9730091;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Ids 9730091 to 9730093 with primary codes of WT plus the id, one container per weighing
        // in the test.
        for (long id = 9730091; id <= 9730093; id++) {
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, TIMESTAMP) values (?, ?, CURRENT_TIMESTAMP)", id, "WT" + id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The ticket passed in carries no id; the returned line's ticket holds the id of the ticket
     * the manager chose or created, which the test compares. Tare is always 10, so net weight is
     * gross minus 10.
     */
    private static WeighingTicketLine weigh(long containerID, String day, double gross) throws Exception {
        WeighingTicket ticket = new WeighingTicket();
        ticket.setCustomer(new Customer(CUSTOMER));
        ticket.setSoilTicket(true);
        ticket.setWeighingDate(Date.valueOf(day));
        ticket.setProcessBU(new BusinessUnit(1));
        WeighingTicketLine line = new WeighingTicketLine();
        line.setWeighingTicket(ticket);
        line.setContainer(new Container(containerID));
        line.setGrossWeight(gross);
        line.setTareWeight(10);
        return mgr.updateContainerAndCreateWeighingTicketLine(line);
    }

    private static long count(String sql, Object... params) throws Exception {
        return ((Number) TestServer.query(sql, params)).longValue();
    }

    @Test
    public void weighingsOfOneDayShareTheOpenTicketOfTheDay() throws Exception {
        WeighingTicketLine first = weigh(9730091, "2026-05-14", 55);
        WeighingTicketLine second = weigh(9730092, "2026-05-14", 47.5);
        WeighingTicketLine nextDay = weigh(9730093, "2026-05-15", 30);

        long ticket = first.getWeighingTicket().getID();
        assertEquals(ticket, second.getWeighingTicket().getID());
        assertEquals(2, count("select count(*) from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?", ticket));
        // Net of the shared ticket: (55 - 10) + (47.5 - 10) = 45 + 37.5 = 82.5, compared with a
        // tolerance for floating-point sums.
        assertEquals(82.5, ((Number) TestServer.query("select sum(GROSSWEIGHT - TAREWEIGHT) from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?",
                ticket)).doubleValue(), 0.001);
        assertEquals("10", TestServer.query("select S.CODE from WEIGHINGTICKET T, STATUS S where S.STATUS_ID = T.STATUS_ID and T.WEIGHINGTICKET_ID = ?",
                ticket));
        assertEquals("Y", TestServer.query("select SOILTICKET from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?", ticket));
        long otherTicket = nextDay.getWeighingTicket().getID();
        assertEquals(1, count("select count(*) from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ? and CONTAINER_ID = ?", otherTicket, 9730093L));
        // Two tickets in all, one per weighing day, so the second weighing of the first day
        // created none.
        assertEquals(2, count("select count(*) from WEIGHINGTICKET where CUSTOMER_ID = ?", CUSTOMER));
    }
}
