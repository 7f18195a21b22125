package obvatia.bl.product;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.plant.EmployeeDialogCheckTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: the check-point scan asks the product manager (remote bridge, logged-in session) for the
 * default quality test: the default of the session's business unit, else a default type that no
 * business unit has in its own list.
 */
public class DefaultQualityTestTypeTest {

    private static IProductMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The manager works through the remote bridge in a logged-in session of business unit 1.
        mgr = EmployeeDialogCheckTest.remoteMgr(IProductMgr.class, 7900401L, "PL79QTT");
        try (Connection con = TestServer.connection()) {
            // GEN is an active default, BU1 is active but no default, OTH is a default that
            // appears in another unit's list, and OFF is inactive.
            update(con, "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE) values (7900401, 'PL79GEN', 'Y', 'Y')");
            update(con, "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE) values (7900402, 'PL79BU1', 'N', 'Y')");
            update(con, "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE) values (7900403, 'PL79OTH', 'Y', 'Y')");
            update(con, "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE) values (7900404, 'PL79OFF', 'N', 'N')");
            // the third type is in the list of another business unit, so it is not a general default
            update(con, "insert into QUALITYTESTTYPEPERBU (QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST) values (7900401, 7900403, 7900401, 'N')");
        }
    }

    @Test
    public void typesOfferedToUnitsWithoutAListAreTheActiveOnesInNoUnitsList() throws Exception {
        ArrayList<String> codes = new ArrayList<String>();
        for (Object o : mgr.loadAllActiveQualityTestTypesAvailable()) {
            codes.add(((QualityTestType) o).getCode());
        }
        // an inactive type and a type in another unit's list are not offered
        assertTrue(codes.contains("PL79GEN"));
        assertFalse(codes.contains("PL79OFF"));
        assertFalse(codes.contains("PL79OTH"));
    }

    @Test
    public void defaultOfTheSessionsBusinessUnitElseTheGeneralDefault() throws Exception {
        // This holds only while unit 1 has no default of its own. The row inserted below stays in
        // the database for the rest of the class.
        assertEquals("PL79GEN", mgr.getDefaultQualityTestType().getCode());
        try (Connection con = TestServer.connection()) {
            // business unit 1 is the unit of the session's workstation
            update(con, "insert into QUALITYTESTTYPEPERBU (QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST) values (7900402, 7900402, 1, 'Y')");
        }
        // Once unit 1 has its own default, that default wins over the general one.
        assertEquals(7900402L, mgr.getDefaultQualityTestType().getID());
    }
}
