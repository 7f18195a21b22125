/*
 * Tests the SYSTEMUSERDETAIL function through the web-service endpoint, then reads the SYSTEMUSER
 * table directly to see what was stored. One test creates a user and changes it in two posts. The
 * other sends two invalid New requests and checks that no row was written. The tests use different
 * user names, WSSU1 and WSSU2, so they do not depend on running order.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * E16 SYSTEMUSERDETAIL through the endpoint: a system user created and changed by web-service
 * requests, and the error answers of invalid requests.
 */
public class ProcessSystemUserDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Reads back a stored user as full name, ACTIVE flag and the name of its user group, which it
     * gets by joining USERGROUP on USERGROUP_ID. Returns null when no user has that name, and the
     * invalid-request test relies on that null.
     */
    private static String[] row(String userName) throws Exception {
        try (Connection con = TestServer.connection();
             PreparedStatement ps = con.prepareStatement("SELECT s.FULLNAME, s.ACTIVE, g.GROUPNAME FROM SYSTEMUSER s, USERGROUP g "
                     + "WHERE s.USERGROUP_ID = g.USERGROUP_ID AND s.USERNAME = ?")) {
            ps.setString(1, userName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
            }
        }
    }

    @Test
    public void systemUserIsCreatedAndChanged() throws Exception {
        Answer answer = WebServiceEndpointTest.post("SYSTEMUSERDETAIL", "New",
                "<SystemUserDetailRequest><FullName>Web User One</FullName><LanguageCode>EN</LanguageCode>"
                        + "<UserGroupName>SYSTEM</UserGroupName><UserName>WSSU1</UserName></SystemUserDetailRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        String[] stored = row("WSSU1");
        assertEquals("Web User One", stored[0]);
        // The request names the group SYSTEM, and the stored USERGROUP_ID must resolve back to
        // that name.
        assertEquals("SYSTEM", stored[2]);

        // The update sends only FullName and UserName, and only the full name is checked
        // afterwards.
        answer = WebServiceEndpointTest.post("SYSTEMUSERDETAIL", "Update",
                "<SystemUserDetailRequest><FullName>Web User Renamed</FullName><UserName>WSSU1</UserName></SystemUserDetailRequest>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertEquals("Web User Renamed", row("WSSU1")[0]);
    }

    @Test
    public void invalidRequestsAreAnsweredWithTheirErrorCode() throws Exception {
        // user group and language are mandatory for a new user
        Answer answer = WebServiceEndpointTest.post("SYSTEMUSERDETAIL", "New",
                "<SystemUserDetailRequest><LanguageCode>EN</LanguageCode><UserName>WSSU2</UserName></SystemUserDetailRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS007</Code>"));
        assertNull(row("WSSU2"));
        // the user group must exist
        answer = WebServiceEndpointTest.post("SYSTEMUSERDETAIL", "New",
                "<SystemUserDetailRequest><LanguageCode>EN</LanguageCode><UserGroupName>NOGROUP</UserGroupName><UserName>WSSU2</UserName>"
                        + "</SystemUserDetailRequest>");
        // This reuses the name WSSU2, which the check just above shows is still free, so the
        // answer reflects the unknown group NOGROUP, expected as WU001.
        assertTrue(answer.header, answer.header.contains("<Code>WU001</Code>"));
        assertNull(row("WSSU2"));
    }
}
