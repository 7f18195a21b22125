/*
 * Tests purchase-order authorisations through a plant manager reached over the remote bridge in
 * the session of a new system user. Setup inserts one employee function and two currencies
 * straight into the database. Each test builds an authorisation tree in memory, stores it with
 * genericCreate and checks the result through the manager or plain SQL. The manager must be
 * obtained before the connection is opened, because remoteMgr starts the test server that
 * TestServer.connection uses.
 */
package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Currency;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: purchase-order authorisations of an employee function: a client stores an authorisation with
 * its dated definitions and their maximum amounts per currency, asks whether a definition with the
 * same start date exists before adding one, and gets one amount row per currency to fill in.
 */
public class EmployeeFunctionAuthTest {

    /**
     * Every definition built here starts on this day, so a lookup one day later, on 2026-03-02,
     * finds nothing.
     */
    private static final Date START = Date.valueOf("2026-03-01");
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Also starts the test server and logs in user 7900201, so it has to come before the first
        // connection.
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900201L, "PL79AUTH");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE) values (7900201, 'PL79F2', 'Buyer', 'Y')");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION) values (7900201, 'P7A', 'Plant test currency A')");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION) values (7900202, 'P7B', 'Plant test currency B')");
        }
    }

    /**
     * Only the level, currency and amount vary between calls; order type, authorisation type and
     * period definition are always 1, and the function is always 7900201.
     */
    private static EmployeeFunctionAuth authorisation(int level, long currencyID, int maxAmount) {
        EmployeeFunctionAuth efa = new EmployeeFunctionAuth();
        efa.setEmployeeFunction(new EmployeeFunction(7900201L));
        efa.setOrderType(1);
        efa.setAuthorizationLevel(level);
        EmployeeFunctionAuthDef def = new EmployeeFunctionAuthDef();
        // The definition points back to its authorisation, and the authorisation also holds it in
        // its definition list, so the link is set in both directions.
        def.setEmployeeFunctionAuth(efa);
        def.setStartDate(START);
        def.setAuthorizationType(1);
        def.setPeriodDefinition(1);
        EmployeeFunctionAuthDefDet det = new EmployeeFunctionAuthDefDet();
        det.setCurrency(new Currency(currencyID));
        det.setMaxOrderAmount(maxAmount);
        ArrayList<EmployeeFunctionAuthDefDet> dets = new ArrayList<EmployeeFunctionAuthDefDet>();
        dets.add(det);
        def.setEmployeeFunctionAuthDefDetList(dets);
        ArrayList<EmployeeFunctionAuthDef> defs = new ArrayList<EmployeeFunctionAuthDef>();
        defs.add(def);
        efa.setEmployeeFunctionAuthorizationsDef(defs);
        return efa;
    }

    @Test
    public void definitionWithTheSameStartDateIsFoundForTheAuthorisationOnly() throws Exception {
        // The returned id is the authorisation's own id, and the start-date lookup below is keyed
        // on it.
        long efaID = mgr.genericCreate(authorisation(1, 7900201L, 500));
        assertTrue(mgr.existsEFADWithSameStartDate(START.getTime(), efaID));
        assertFalse(mgr.existsEFADWithSameStartDate(Date.valueOf("2026-03-02").getTime(), efaID));
        // an authorisation of level 0 keeps no dated definitions
        long plainID = mgr.genericCreate(authorisation(0, 7900201L, 500));
        assertFalse(mgr.existsEFADWithSameStartDate(START.getTime(), plainID));
    }

    @Test
    public void amountsOfADefinitionComeWithAnEmptyRowPerOtherCurrency() throws Exception {
        long efaID = mgr.genericCreate(authorisation(1, 7900202L, 750));
        long defID;
        int currencies;
        try (Connection con = TestServer.connection()) {
            // Only the authorisation id comes back from genericCreate, so the stored definition's
            // id is read from its table.
            ResultSet rs = con.createStatement().executeQuery("select EMPLOYEEFUNCTIONAUTHDEF_ID from EMPLOYEEFUNCTIONAUTHDEF where EMPLOYEEFUNCTIONAUTH_ID = " + efaID);
            assertTrue(rs.next());
            defID = rs.getLong(1);
            // Counts every currency row in the table, not just the two inserted here, so the
            // expected row count follows the whole table.
            rs = con.createStatement().executeQuery("select count(*) from CURRENCY");
            rs.next();
            currencies = rs.getInt(1);
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("employeefunctionauthdef", 1, defID, 9);
        ArrayList<EmployeeFunctionAuthDefDet> rows = mgr.getAllEmployeeFunctionsAuthDefDet(sc);
        assertEquals(currencies, rows.size());
        // The stored row comes first. With only P7A and P7B in the table, there would be two rows:
        // the stored P7B row with 750, then an empty P7A row.
        EmployeeFunctionAuthDefDet stored = rows.get(0);
        assertTrue(stored.getID() > 0);
        assertEquals(7900202L, stored.getCurrency().getID());
        assertEquals(750, stored.getMaxOrderAmount());
        for (EmployeeFunctionAuthDefDet row : rows.subList(1, rows.size())) {
            // An id of -1 marks a row the client has yet to fill in.
            assertEquals(-1L, row.getID());
            assertTrue(row.getCurrency().getID() != 7900202L);
        }
    }
}
