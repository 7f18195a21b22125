package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 billing comments of a primary contract: a change is stored on the primary and handed on to
 * the comment of the same type of each secondary contract. Ids 9760101...
 */
public class ContractBillingCommentsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Contracts 9760101 to 9760104 with identical dates; 9760101 is the primary.
        for (long id = 9760101L; id <= 9760104L; id++) {
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Billing comments test', DATE '2026-01-01', DATE '2027-12-31', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)", id, "CON" + id);
        }
        // Only 9760102 and 9760103 are secondaries of 9760101; 9760104 stays unlinked.
        TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9760102, 9760101, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9760103, 9760101, 1, CURRENT_TIMESTAMP)");
        // 9760201 primary, 9760202 secondary of the same type, 9760203 secondary of another type,
        // 9760204 same type on a contract that is no secondary of the primary
        Object[][] comments = { { 9760201L, 9760101L, 1 }, { 9760202L, 9760102L, 1 }, { 9760203L, 9760103L, 2 }, { 9760204L, 9760104L, 1 } };
        for (Object[] c : comments) {
            // The row array is passed as the varargs, so its values bind in order to id, contract
            // and type.
            TestServer.update("insert into CONTRACTBILLINGCOMMENTS (CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, DATE '2026-01-01', 'Old text', 1, CURRENT_TIMESTAMP)", c);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Object column(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?", id);
    }

    @Test
    public void primaryCommentIsHandedToSecondaryCommentsOfItsType() throws Exception {
        // Updates the existing primary row 9760201, which had no end date, with a new text and end
        // date 2026-12-31.
        ContractBillingComments comment = new ContractBillingComments(9760201L);
        comment.setContract(new Contract(9760101L));
        comment.setType(1);
        comment.setStartDate(Date.valueOf("2026-01-01"));
        comment.setEndDate(Date.valueOf("2026-12-31"));
        comment.setDescription("Please quote PO on every payment");
        mgr.storeContractBillingComments(comment);

        assertEquals("Please quote PO on every payment", column("DESCRIPTION", 9760201L));
        assertEquals(Date.valueOf("2026-12-31"), column("ENDDATE", 9760201L));
        // the secondary's own row keeps its contract and gets the text and dates
        assertEquals("Please quote PO on every payment", column("DESCRIPTION", 9760202L));
        // The handed-on change must not move the secondary's row to the primary contract.
        assertEquals(9760102L, ((Number) column("CONTRACT_ID", 9760202L)).longValue());
        assertEquals(Date.valueOf("2026-12-31"), column("ENDDATE", 9760202L));
        // other type and unlinked contract stay as they were
        assertEquals("Old text", column("DESCRIPTION", 9760203L));
        assertEquals("Old text", column("DESCRIPTION", 9760204L));
        // The secondary with only a type-2 comment gets no new type-1 row; it keeps its single
        // comment.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = 9760103")).longValue());
    }
}
