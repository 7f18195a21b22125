/*
 * Tests the USERGROUP function through the web-service endpoint. Each request is posted as XML,
 * and the result is checked in the answer header or body and by reading USERGROUP rows directly.
 * One test takes a group through create, update, retrieve and remove. Another removes a group that
 * a system user still points to. A third covers refused requests. Each test uses its own group
 * names, so they share the database without depending on order.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E16 USERGROUP through the endpoint: user groups created, changed and removed by web-service
 * requests, and the error answers of invalid requests.
 */
public class ProcessUserGroupTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Returns the group's description, ACTIVE flag, remark and DASHBOARD value, or null when no
     * group has that name, as after a remove.
     */
    private static String[] row(String groupName) throws Exception {
        try (Connection con = TestServer.connection();
             PreparedStatement ps = con.prepareStatement("SELECT DESCRIPTION, ACTIVE, REMARK, DASHBOARD FROM USERGROUP WHERE GROUPNAME = ?")) {
            ps.setString(1, groupName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) } : null;
            }
        }
    }

    @Test
    public void userGroupIsCreatedChangedAndRemoved() throws Exception {
        Answer answer = WebServiceEndpointTest.post("USERGROUP", "New",
                "<UserGroupRequest><Active>true</Active><Description>Web group</Description><GroupName>WSUG1</GroupName>"
                        + "<Remark>first</Remark></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        String[] stored = row("WSUG1");
        assertEquals("Web group", stored[0]);
        assertEquals("Y", stored[1]);
        assertEquals("first", stored[2]);

        // a dashboard right is refused without the DASHBOARD module: stored as no access, answered with
        // the warning code and logged as warning
        answer = WebServiceEndpointTest.post("USERGROUP", "Update", "T-UG-WARN",
                "<UserGroupRequest><DashBoard>Inquiry Only</DashBoard><GroupName>WSUG1</GroupName><Remark>second</Remark></UserGroupRequest>");
        // The message id T-UG-WARN lets the log row be looked up below; the header must hold
        // SYSW001 and name the DashBoard field.
        assertTrue(answer.header, answer.header.contains("<Code>SYSW001</Code>"));
        assertTrue(answer.header, answer.header.contains("DashBoard"));
        // The first value of the log row for that message id must be WARNING.
        assertEquals("WARNING", WebServiceEndpointTest.logRow("T-UG-WARN")[0]);
        stored = row("WSUG1");
        assertEquals("second", stored[2]);
        // Description was not sent in the update and keeps its value, while the sent Remark
        // replaced 'first'.
        assertEquals("Web group", stored[0]);
        // After the refused right, the DASHBOARD column holds '0'.
        assertEquals("0", stored[3]);

        // A retrieve by group name returns the stored group; here it is recognised by the remark
        // that the update set.
        answer = WebServiceEndpointTest.post("USERGROUP", "Retrieve", "<UserGroupRequest><GroupName>WSUG1</GroupName></UserGroupRequest>");
        assertTrue(answer.body, answer.body.contains("<Remark>second</Remark>"));

        answer = WebServiceEndpointTest.post("USERGROUP", "Remove", "<UserGroupRequest><GroupName>WSUG1</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // With no users pointing to it, remove deletes the row, so the reader returns null.
        assertEquals(null, row("WSUG1"));
    }

    @Test
    public void groupWithUsersIsInactivatedInsteadOfRemoved() throws Exception {
        // The create answer is not checked here; if the group was missing, the insert below would
        // write no row and fail its row-count assertion.
        WebServiceEndpointTest.post("USERGROUP", "New", "<UserGroupRequest><Active>true</Active><GroupName>WSUG3</GroupName></UserGroupRequest>");
        try (Connection con = TestServer.connection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, USERGROUP_ID) "
                     + "SELECT 99301, 'WSUGUSER', 'WSUGUSER', USERGROUP_ID FROM USERGROUP WHERE GROUPNAME = 'WSUG3'")) {
            // The system user gets the group's id through INSERT ... SELECT, which writes exactly
            // one row only when WSUG3 exists.
            assertEquals(1, ps.executeUpdate());
        }
        Answer answer = WebServiceEndpointTest.post("USERGROUP", "Remove", "<UserGroupRequest><GroupName>WSUG3</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        // Remove still answers OK, but the row stays with ACTIVE set to 'N'.
        assertEquals("N", row("WSUG3")[1]);
    }

    @Test
    public void invalidRequestsAreAnsweredWithTheirErrorCode() throws Exception {
        // A request without GroupName is refused with ERROR and ABS007.
        Answer answer = WebServiceEndpointTest.post("USERGROUP", "New", "<UserGroupRequest><Description>x</Description></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>ERROR</ResponseCode>"));
        assertTrue(answer.header, answer.header.contains("<Code>ABS007</Code>"));

        // The first create of WSUG2 is left unchecked; the identical second one must be refused
        // with ABS001.
        WebServiceEndpointTest.post("USERGROUP", "New", "<UserGroupRequest><GroupName>WSUG2</GroupName></UserGroupRequest>");
        answer = WebServiceEndpointTest.post("USERGROUP", "New", "<UserGroupRequest><GroupName>WSUG2</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS001</Code>"));

        // An update of a group name that does not exist is refused with ABS002.
        answer = WebServiceEndpointTest.post("USERGROUP", "Update", "<UserGroupRequest><GroupName>WSUG-NONE</GroupName></UserGroupRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS002</Code>"));
    }
}
