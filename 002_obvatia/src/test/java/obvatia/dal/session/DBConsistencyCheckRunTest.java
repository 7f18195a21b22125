/*
 * The setup inserts one active consistency check whose SQL returns no rows and whose EXACTLYONEROW
 * is null. The test runs it with DBToolSQLHelper.doCheck inside a transaction and expects false.
 */
package obvatia.dal.session;

import static org.junit.Assert.assertFalse;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The run of a DB consistency check (DBToolSQLHelper.doCheck) reports failure when a
 * check breaks off. Check 9021101 has no EXACTLYONEROW flag. Ids 9021101...
 */
public class DBConsistencyCheckRunTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The where clause 1 = 0 makes the check's select return no rows, and EXACTLYONEROW is
        // left null.
        TestServer.update("insert into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, SQLSTATEMENT, ERRORMESSAGE, EXACTLYONEROW, ACTIVE) "
                + "values (9021101, 'I49 no flag', 'select 1 from DUAL where 1 = 0', 'I49 error', null, 'Y')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void checkBrokenOffIsNotReportedAsSuccess() throws Exception {
        DBToolSQLHelper helper = Main.getBean(DBToolSQLHelper.class);
        // doCheck is called with null as its first argument and the id of the check inserted
        // above; its boolean result must be false.
        assertFalse(TestServer.inTransaction(() -> helper.doCheck(null, 9021101L)));
    }
}
