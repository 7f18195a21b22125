package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: weighing tickets entered, weighed, processed and cancelled through the delivery manager as
 * the weighing screens and the scale stations call it, in the server session.
 */
public class WeighingTicketsTest {

    private static DeliveryMgr deliveryMgr;
    /**
     * Set only when setup put a business unit on the shared server session, so that only then is
     * it cleared afterwards.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        // the weighing screens run in a session of a business unit (here business unit 1)
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94001, 94001, 'Weighing test')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94002, 94002, 'Soil weighing test')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94003, 94003, 'Cancel weighing test')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94001, 94002, 1, 'DEL dept')");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (94001, 'DEL', 'Weighing test BU', 1)");
        // The sequence carries the unit code DEL, so it numbers unit 94001's tickets. Starting at
        // 94500 lets the first ticket's number be checked exactly.
        TestServer.update("create sequence SEQ_WEIGHINGTICKET_DEL start with 94500");
        // a business unit without weighing ticket sequence
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (94002, 'DELC', 'Weighing test BU 2', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Clears the business unit so that later classes in the same server session do not run
            // in it.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row.
     */
    private static Object value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static String statusCode(long ticketID) throws Exception {
        // Limiting the join to status type WN keeps codes of other status types out.
        return (String) value("select S.CODE from WEIGHINGTICKET W, STATUS S where S.STATUS_ID = W.STATUS_ID and S.STATUSTYPE = 'WN' "
                + "and W.WEIGHINGTICKET_ID = ?", ticketID);
    }

    private static long newTicket(long customerID, boolean soil, String date) throws Exception {
        return newTicket(customerID, soil, date, 94001);
    }

    /**
     * Process and invoice unit are both the given unit. The process unit decides which numbering
     * the ticket gets.
     */
    private static long newTicket(long customerID, boolean soil, String date, long businessUnitID) throws Exception {
        WeighingTicket wt = new WeighingTicket();
        wt.setCustomer(new Customer(customerID));
        wt.setSoilTicket(soil);
        wt.setWeighingDate(Date.valueOf(date));
        wt.setDeliveryDate(Date.valueOf(date));
        BusinessUnit bu = new BusinessUnit(businessUnitID);
        wt.setProcessBU(bu);
        wt.setInvoiceBU(bu);
        return deliveryMgr.addWeighingTicket(wt);
    }

    private static WeighingTicketLine weigh(long ticketID, double gross, double tare) throws Exception {
        WeighingTicketLine line = new WeighingTicketLine();
        line.setWeighingTicket(new WeighingTicket(ticketID));
        line.setGrossWeight(gross);
        line.setTareWeight(tare);
        return deliveryMgr.addWeighingTicketLineRetObj(line, null);
    }

    /**
     * The job: a ticket entered without number gets the next number of its business unit's
     * weighing ticket sequence and status new (WN 10); a weighed line is read back with its net
     * weight; processing sets the ticket to processed (WN 30).
     */
    @Test
    public void enterWeighAndProcessTicket() throws Exception {
        long id = newTicket(94001, true, "2026-03-02");
        // First ticket of unit 94001, so it takes the sequence's start value.
        assertEquals(94500L, ((Number) value("select TICKETNUMBER from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?", id)).longValue());
        assertEquals("10", statusCode(id));

        weigh(id, 120.5, 20.5);
        ArrayList lines = deliveryMgr.getAllWeighingTicketLines(id);
        assertEquals(1, lines.size());
        // Net weight is gross minus tare: 120.5 - 20.5 = 100.0, compared within 0.001.
        assertEquals(100.0, ((WeighingTicketLine) lines.get(0)).getNetWeight(), 0.001);

        deliveryMgr.processWeighingTicket(new WeighingTicket(id));
        assertEquals("30", statusCode(id));
    }

    /**
     * Soil weighings of a customer on one day go on the customer's open ticket of the day; once that
     * ticket is processed the next weighing opens a new ticket.
     */
    @Test
    public void soilWeighingsShareTheOpenTicketOfTheDay() throws Exception {
        Customer customer = new Customer(94002);
        Department department = new Department(94001);
        WeighingTicket first = deliveryMgr.createWeighingTicketAndWTLForSoilWeighing(customer, department, -1, 12.345, 1, null);
        WeighingTicket second = deliveryMgr.createWeighingTicketAndWTLForSoilWeighing(customer, department, -1, 7.0, 1, null);
        assertEquals(first.getID(), second.getID());
        assertEquals(2, deliveryMgr.getAllWeighingTicketLines(first.getID()).size());
        // 12.345 is stored as 12.3, with one decimal. GROSSWEIGHT > 10 picks that line out from
        // the 7.0 one.
        assertEquals(12.3, ((Number) value("select min(GROSSWEIGHT) from WEIGHINGTICKETLINE where GROSSWEIGHT > 10 and WEIGHINGTICKET_ID = ?",
                first.getID())).doubleValue(), 0.0001);

        deliveryMgr.processWeighingTicket(new WeighingTicket(first.getID()));
        WeighingTicket third = deliveryMgr.createWeighingTicketAndWTLForSoilWeighing(customer, department, -1, 3.0, 1, null);
        // Once processed, the ticket takes no more soil weighings, so the third one opens a new
        // ticket in status new.
        assertNotEquals(first.getID(), third.getID());
        assertEquals("10", statusCode(third.getID()));
    }

    /**
     * In a business unit without weighing ticket sequence the tickets are numbered on from the
     * highest number of the unit. Cancelling the soil tickets of a customer range with "only zero
     * weights" cancels (WN 40) the ticket that weighs nothing and leaves the weighed one; an
     * invoiced ticket is not cancelled.
     */
    @Test
    public void cancelOnlyZeroWeightTicketsAndNeverInvoicedOnes() throws Exception {
        long empty = newTicket(94003, true, "2026-03-03", 94002);
        // Gross equal to tare gives net 0. That is the only ticket the zero-weight cancel may hit.
        weigh(empty, 15.0, 15.0);
        long weighed = newTicket(94003, true, "2026-03-03", 94002);
        weigh(weighed, 30.0, 5.0);
        long clean = newTicket(94003, false, "2026-03-03", 94002);
        // With no sequence, unit 94002's tickets count up from its highest number: 1, 2, 3.
        assertEquals(3L, ((Number) value("select max(TICKETNUMBER) from WEIGHINGTICKET where PROCESSBUSINESSUNIT_ID = ?", 94002)).longValue());

        // The range covers 2026-03-03 and customer 94003 only. The last true restricts the cancel
        // to zero weights, so the weighed ticket stays. The clean ticket stays because it is not a
        // soil ticket.
        deliveryMgr.cancelWeighingTickets(null, true, Date.valueOf("2026-03-01").getTime(), Date.valueOf("2026-03-31").getTime(), 94003, 94003,
                0, 999999999L, true);
        assertEquals("40", statusCode(empty));
        assertEquals("10", statusCode(weighed));
        assertEquals("10", statusCode(clean));
        assertTrue(value("select CANCELTIMESTAMP from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?", empty) != null);

        // Invoicing the weighed ticket makes the explicit cancel refuse it while still cancelling
        // the clean one in the same call.
        TestServer.update("update WEIGHINGTICKET set INVOICEHEADER_ID = 94001 where WEIGHINGTICKET_ID = " + weighed);
        deliveryMgr.cancelWeighingTickets(new long[] { weighed, clean });
        assertEquals("10", statusCode(weighed));
        assertEquals("40", statusCode(clean));
    }
}
