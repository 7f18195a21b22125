package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: number sequences of a business unit: the business-unit dialog asks whether the unit has
 * sequences and creates one while storing the unit; a sequence whose range overlaps the unit's
 * sequence it shares numbers with, or an unknown sequence, is refused and the unit is left as it was.
 * (Past the checks the sequence is made by a database procedure the test database does not have.)
 */
public class BusinessUnitSequenceTest {

    private static final long BU = 7900301L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900301L, "PL79SEQ");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) "
                    + "select ?, 'PL79S', 'Plant test unit', PLANT_ID, DIVISION_ID, REGION_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1", BU);
        }
    }

    private static String description() throws Exception {
        try (Connection con = TestServer.connection()) {
            ResultSet rs = con.createStatement().executeQuery("select DESCRIPTION from BUSINESSUNIT where BUSINESSUNIT_ID = " + BU);
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void overlappingOrUnknownSequenceIsRefusedAndTheUnitIsNotStored() throws Exception {
        // Sequences belong to the unit through its code as a name suffix, as in
        // SEQ_CLIENTINVOICE_PL79S.
        assertFalse(mgr.hasSequences("PL79S"));
        try (Connection con = TestServer.connection()) {
            // This sequence covers numbers 1000 to 1999.
            update(con, "create sequence SEQ_CLIENTINVOICE_PL79S minvalue 1000 maxvalue 1999 start with 1000");
        }
        assertTrue(mgr.hasSequences("PL79S"));

        BusinessUnit bu = mgr.genericLoad(BU, BusinessUnit.class);
        bu.setDescription("Changed plant test unit");
        try {
            // 1500-2500 overlaps 1500-1999 of the client invoice sequence. The message must name
            // that sequence.
            mgr.createSequenceAndUpdateBU("SEQ_INVOICE", 1500L, 2500L, bu);
            fail("invoice numbers may not overlap the client invoice numbers of the unit");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("SEQ_CLIENTINVOICE_PL79S"));
        }
        // The refusal comes before the unit is stored, so the changed description is not saved.
        assertEquals("Plant test unit", description());
        try {
            // The range 1-99 overlaps nothing, so the refusal here comes from the name alone.
            mgr.createSequenceAndUpdateBU("SEQ_PL79UNKNOWN", 1L, 99L, bu);
            fail("only the known sequences of a business unit are made");
        } catch (ServerArchipelException expected) {
            // wrong sequence name
        }
        assertEquals("Plant test unit", description());
    }
}
