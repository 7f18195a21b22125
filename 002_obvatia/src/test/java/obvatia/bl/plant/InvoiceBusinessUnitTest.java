package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the business unit that invoices a customer's work done by a processing unit (and internal
 * unit), as a client (remote bridge, logged-in session at business unit 1) asks for it: taken from
 * the customer's activities, the session's own unit first.
 */
public class InvoiceBusinessUnitTest {

    /**
     * The customer whose activities every case reads. It takes the same number as the processing
     * unit 7901101, which is a separate column.
     */
    private static final long CUSTOMER = 7901101L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7901101L, "PL79INV");
        try (Connection con = TestServer.connection()) {
            // Only the invoicing unit 7901103 gets a BUSINESSUNIT row, so that the lookup below
            // can hand back its code.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (7901103, 'PL79INV', 'Invoicing test unit', 1)");
            // processed by 7901101 with internal unit 7901102: invoiced by 7901103, or by unit 1
            activity(con, 7901101L, 7901101L, 7901102L, 7901103L);
            activity(con, 7901102L, 7901101L, 7901102L, 1L);
            // processed by unit 1: invoiced by 7901103 (internal unit 7901106), or by unit 1
            activity(con, 7901103L, 1L, 7901106L, 7901103L);
            activity(con, 7901104L, 1L, null, 1L);
            // processed by 7901104 and invoiced by 7901103, nothing to do with unit 1
            activity(con, 7901105L, 7901104L, null, 7901103L);
        }
    }

    private static void activity(Connection con, long activityID, long processingID, Long internalID, long invoiceID) throws Exception {
        // internalID may be null, which leaves INTERNALPROCESSINGBU_ID empty, as for activities
        // 7901104 and 7901105.
        update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, INVOICEBUSINESSUNIT_ID) "
                + "values (?, ?, ?, ?, ?)", CUSTOMER, activityID, processingID, internalID, invoiceID);
    }

    /**
     * Each call names a processing unit and an internal unit, and gets back the unit that invoices
     * the matching activities of CUSTOMER.
     */
    @Test
    public void invoicingUnitOfTheCustomersActivitiesSessionUnitFirst() throws Exception {
        // other processing units: only activities the session's unit takes part in
        assertEquals(1L, mgr.getInvoiceBusinessUnitByProcessingAndInternalBUs(CUSTOMER, 7901101L, 7901102L).getID());
        // Unit 7901104 only processes activity 7901105, which is invoiced by 7901103 without unit
        // 1 taking part, so no unit is returned.
        assertNull(mgr.getInvoiceBusinessUnitByProcessingAndInternalBUs(CUSTOMER, 7901104L, -1L));
        // processed by the session's unit: one invoicing unit, or the session's unit among several
        assertEquals("PL79INV", mgr.getInvoiceBusinessUnitByProcessingAndInternalBUs(CUSTOMER, 1L, 7901106L).getCode());
        // With -1 as the internal unit, the answer for processing unit 1 is the session's own unit
        // 1.
        assertEquals(1L, mgr.getInvoiceBusinessUnitByProcessingAndInternalBUs(CUSTOMER, 1L, -1L).getID());
    }
}
