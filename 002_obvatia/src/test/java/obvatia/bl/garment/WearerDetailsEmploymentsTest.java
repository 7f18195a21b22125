/*
 * Checks that a wearer looked up by its wearer number through the helper manager comes back with
 * its own two employments, the first being 9549003. The manager comes from the login helper of
 * another test class. The rows are inserted on a TestServer connection that is closed before the
 * lookup.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.IHelperMgr;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;

import org.junit.Test;

/**
 * A wearer loaded with its details (here through the helper manager of the remote bridge, by wearer number) carries the
 * employments of that wearer; ids 95490xx.
 */
public class WearerDetailsEmploymentsTest {

    @Test
    public void aWearersDetailsAreItsOwnEmployments() throws Exception {
        IHelperMgr mgr = ExportDeliveryNoteToCSVTest.login(IHelperMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (9549001, 'WDE')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID) values (9549001, 9549001, 'Wearer details', 9549001, 9549001)");
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (9549002, 9549001, 95490021, 'Detailed wearer')");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (9549003, 9549002, 1)");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (9549004, 9549002, 2)");
        }
        // The value looked up is WEARERNUMBER 95490021, not the wearer id 9549002.
        Wearer wearer = mgr.getPersistentObjectByCode(Wearer.class, "WEARER", "WEARERNUMBER", "WEARER_ID", 95490021L);
        assertEquals(2, wearer.getWearerEmployments().size());
        // Employment 9549003 has sequence 1 and the lower id, so it is expected first in the list.
        assertEquals(9549003L, wearer.getWearerEmployments().get(0).getID());
    }
}
