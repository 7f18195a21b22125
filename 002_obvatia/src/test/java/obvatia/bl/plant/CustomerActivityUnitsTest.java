package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the processing and internal processing business units a customer's activities use, as a
 * client (remote bridge, logged-in session at business unit 1) asks the plant manager for them:
 * all of them, those paired with a chosen internal or processing unit, or only those of
 * activities the session's unit takes part in; the units renting out a residential product of the
 * customer, and the units carrying out an activity or sharing one with a unit. Ids 8900800...
 */
public class CustomerActivityUnitsTest {

    /**
     * The customer and unit P1 share id 8900801 but live in different tables.
     */
    private static final long CUSTOMER = 8900801L;
    private static final long P1 = 8900801L;
    private static final long P2 = 8900802L;
    private static final long I1 = 8900803L;
    private static final long I2 = 8900804L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The units are 8900801-8900805, with codes PC89A1 to PC89A5. Unit 5 only invoices
        // activity 2.
        for (long bu = P1; bu <= 8900805L; bu++) {
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Activity unit', 1)", bu, "PC89A" + (bu - 8900800L));
        }
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, 8900801, 'Activity customer', 1)", CUSTOMER);
        // the first activity is invoiced by the session's unit 1, the second by unit 5
        activity(8900801L, P1, I1, 1L);
        activity(8900802L, P2, I2, 8900805L);
        // residential products of the second activity's product group
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (8900801, 'PC89PG', 8900802)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (8900801, 'PC89RES', 8900801)");
        // units 1 and 2 carry out activity 1, units 2 and 3 activity 2, unit 4 activity 3
        unitActivity(P1, 8900801L);
        unitActivity(P2, 8900801L);
        unitActivity(P2, 8900802L);
        unitActivity(I1, 8900802L);
        unitActivity(I2, 8900803L);
        mgr = EmployeeDialogCheckTest.remoteMgr(IPlantMgr.class, 8900801L, "PC89ACT");
    }

    private static void activity(long activity, long processing, long internal, long invoicing) throws Exception {
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, INVOICEBUSINESSUNIT_ID) "
                + "values (?, ?, ?, ?, ?)", CUSTOMER, activity, processing, internal, invoicing);
    }

    private static void unitActivity(long unit, long activity) throws Exception {
        // Each unit invoices its own activity row.
        TestServer.update("insert into BUSINESSUNITACTIVITIES (BUSINESSUNIT_ID, ACTIVITY_ID, INVOICEDBYBUSINESSUNIT_ID) values (?, ?, ?)", unit, activity, unit);
    }

    private static String codes(ArrayList<?> units) {
        List<String> codes = new ArrayList<String>();
        for (Object o : units) {
            codes.add(((BusinessUnit) o).getCode());
        }
        // The codes are sorted so the comparison does not depend on the order the query returns.
        codes.sort(null);
        return String.join(",", codes);
    }

    @Test
    public void processingUnitsOfTheCustomersActivities() throws Exception {
        // 0 chooses no internal unit, so no pairing filter applies.
        assertEquals("PC89A1,PC89A2", codes(mgr.getProcessingBUsFromCustomerActivities(CUSTOMER, 0L, false)));
        // I2 is the internal unit of activity 2, whose processing unit is P2.
        assertEquals("PC89A2", codes(mgr.getProcessingBUsFromCustomerActivities(CUSTOMER, I2, false)));
        // True keeps only activity 1, the one invoiced by the session's unit 1.
        assertEquals("only activities the session's unit takes part in", "PC89A1", codes(mgr.getProcessingBUsFromCustomerActivities(CUSTOMER, 0L, true)));
        // I2 belongs to activity 2, which unit 1 does not take part in, so nothing is left.
        assertEquals("", codes(mgr.getProcessingBUsFromCustomerActivities(CUSTOMER, I2, true)));
    }

    @Test
    public void internalUnitsOfTheCustomersActivities() throws Exception {
        assertEquals("PC89A3,PC89A4", codes(mgr.getInternalBUsFromCustomerActivities(CUSTOMER, 0L, false)));
        // P1 is paired with I1 (PC89A3) in activity 1.
        assertEquals("PC89A3", codes(mgr.getInternalBUsFromCustomerActivities(CUSTOMER, P1, false)));
        assertEquals("PC89A3", codes(mgr.getInternalBUsFromCustomerActivities(CUSTOMER, 0L, true)));
        // P2 is the processing unit of activity 2 only, which the session's unit does not take
        // part in.
        assertEquals("", codes(mgr.getInternalBUsFromCustomerActivities(CUSTOMER, P2, true)));
    }

    @Test
    public void unitsRentingAResidentialProductAndUnitsSharingActivities() throws Exception {
        // Product 8900801 is in the product group of activity 2, whose processing unit is P2.
        assertEquals("the processing unit of the product group's activity", "PC89A2", codes(mgr.getBUsForResidentialRent(CUSTOMER, 8900801L)));
        assertEquals("PC89A1,PC89A2", codes(mgr.getAllBUsForActivity(8900801L)));
        // P1 carries out only activity 1, shared with P2. The unit itself is included.
        assertEquals("units sharing an activity with unit 1", "PC89A1,PC89A2", codes(mgr.getAllBUDefinedForActivity(P1)));
        // P2 carries out activities 1 and 2, so P1 and I1 are added. I2 only has activity 3 and is
        // left out.
        assertEquals("units sharing an activity with unit 2", "PC89A1,PC89A2,PC89A3", codes(mgr.getAllBUDefinedForActivity(P2)));
    }
}
