/*
 * Checks that an activity is added to a business unit once, with the unit that invoices it,
 * through a remote plant manager. A second add for the same unit and activity is refused and
 * leaves the first row as it was.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: a client (remote bridge, logged-in session) adds an activity to a business unit with the
 * unit that invoices it; the unit carries out an activity once.
 */
public class BusinessUnitActivityAddTest {

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900901L, "PL79BUA");
    }

    /**
     * Builds the activity with business units that carry only their IDs.
     */
    private static BusinessUnitActivities activity(long activityID, long buID, long invoicedByID) {
        BusinessUnitActivities bua = new BusinessUnitActivities(activityID);
        bua.setBusinessUnit(new BusinessUnit(buID));
        bua.setInvoicedbyBussinesUnit(new BusinessUnit(invoicedByID));
        return bua;
    }

    @Test
    public void activityIsAddedOnceWithItsInvoicingUnit() throws Exception {
        // The call returns 7900901, which is both the activity ID and the unit ID here, so this
        // check does not tell which of the two it returns.
        assertEquals(7900901L, mgr.addBusinessUnitActivities(activity(7900901L, 7900901L, 7900902L)));
        BusinessUnitActivities read = (BusinessUnitActivities) mgr.getBusinessUnitActivity(7900901L, 7900901L);
        assertEquals(7900902L, read.getInvoicedbyBussinesUnit().getID());
        assertEquals(7900901L, read.getBusinessUnit().getID());
        try {
            // Adding the same unit and activity again with another invoicing unit must throw.
            mgr.addBusinessUnitActivities(activity(7900901L, 7900901L, 7900903L));
            fail("a business unit carries out an activity once");
        } catch (ServerArchipelException expected) {
            // unique business unit and activity
        }
        // The unit still has one activity, and that activity keeps its first invoicing unit,
        // 7900902.
        assertEquals(1, mgr.getAllBusinessUnitActivities(7900901L).size());
        assertEquals(7900902L, ((BusinessUnitActivities) mgr.getBusinessUnitActivity(7900901L, 7900901L)).getInvoicedbyBussinesUnit().getID());
    }
}
