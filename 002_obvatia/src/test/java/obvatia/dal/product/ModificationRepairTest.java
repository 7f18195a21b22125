/*
 * The setup inserts, once for the whole class, three repair types with default times 12, 3 and 4.
 * It also inserts a modification group carrying two repair types and two modifications, only the
 * second of which is a member of that group. Both tests read these rows through IPDModification
 * inside a transaction.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Repair types of modifications found through their own setting or their group, as the repair
 * scan asks for them (ids 7731xxx).
 */
public class ModificationRepairTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The different default times tell the repair types apart when a test checks
        // getDefaultTime.
        TestServer.update("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, DEFAULTTIME) values (7731021, 'P1-R1', 12), (7731022, 'P1-R2', 3), (7731023, 'P1-R3', 4)");
        // The group gives REPAIRTYPE_ID 7731023 and REPAIRTYPECOG_ID 7731021. The tests expect the
        // second one when customer-owned repair is asked for, and the first one otherwise.
        TestServer.update("insert into MODIFICATIONGROUP (MODIFICATIONGROUP_ID, CODE, REPAIRTYPE_ID, REPAIRTYPECOG_ID) values (7731021, 'P1-G', 7731023, 7731021)");
        // Modification 7731022 has no repair type of its own, so any type it gets must come from
        // its group; 7731021 carries its own type, 7731022.
        TestServer.update("insert into MODIFICATION (MODIFICATION_ID, CODE, REPAIRTYPE_ID) values (7731021, 'P1-M1', 7731022), (7731022, 'P1-M2', null)");
        TestServer.update("insert into MODIFICATIONSPERGROUP (MODIFICATIONGROUP_ID, MODIFICATION_ID, SEQUENCENUMBER) values (7731021, 7731022, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerOwnedRepairComesFromTheGroup() throws Exception {
        ArrayList<Modification> mods = new ArrayList<>();
        mods.add(new Modification(7731022L));
        // With the flag true, the group's REPAIRTYPECOG_ID is expected for 7731022: a single
        // repair type with id 7731021 and default time 12.
        ArrayList<?> repairs = TestServer.inTransaction(() -> Main.getBean(IPDModification.class).getModificationRepair(mods, true));
        assertEquals(1, repairs.size());
        RepairType repair = (RepairType) repairs.get(0);
        assertEquals("7731021/12", repair.getID() + "/" + repair.getDefaultTime());
    }

    @Test
    public void groupRepairTypeGoesToItsOwnModification() throws Exception {
        ArrayList<Modification> mods = new ArrayList<>();
        mods.add(new Modification(7731021L));
        mods.add(new Modification(7731022L));
        // The return value is ignored; the test checks the repair types that getModificationFlag
        // set on the objects in the list.
        TestServer.inTransaction(() -> Main.getBean(IPDModification.class).getModificationFlag(mods));
        // 7731021 keeps its own type, 7731022.
        assertEquals(7731022, mods.get(0).getRepairType().getID());
        // 7731022 has none of its own, so it gets the group's REPAIRTYPE_ID, 7731023.
        assertEquals(7731023, mods.get(1).getRepairType().getID());
    }
}
