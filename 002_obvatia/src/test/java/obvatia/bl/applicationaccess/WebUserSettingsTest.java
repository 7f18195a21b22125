/*
 * Checks how a web user's grid and search settings are saved. All six saves run in one transaction
 * through the access service, on a nested server session opened once for the class. Afterwards
 * each settings table is read back over a plain connection, and rows() flattens the result into
 * one string per table so that a single assert covers the whole stored state.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: a web user's grid settings are kept once per page and its search settings once per page and
 * property: saving again replaces the value, another page or property gets a row of its own.
 */
public class WebUserSettingsTest {

    /**
     * Every save uses this user id, and rows() binds it to the first parameter of each check
     * query.
     */
    private static final long WEB_USER = 99490;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void savingAgainReplacesTheSettingOfThePage() throws Exception {
        // The saves share one transaction taken from ViewProcessLogTest; the tables are read only
        // after it has run.
        ViewProcessLogTest.inTransaction().run(() -> {
            service.saveWebUserGridSettings(WEB_USER, "AAC-orders", "cols=a,b");
            service.saveWebUserGridSettings(WEB_USER, "AAC-orders", "cols=b,c");
            service.saveWebUserGridSettings(WEB_USER, "AAC-items", "cols=x");
            service.saveWebUserSearchSettings(WEB_USER, "AAC-orders", "customer", "1");
            service.saveWebUserSearchSettings(WEB_USER, "AAC-orders", "customer", "2");
            service.saveWebUserSearchSettings(WEB_USER, "AAC-orders", "status", "open");
            return null;
        });
        // Trace: AAC-orders is saved as cols=a,b and then as cols=b,c, which leaves one row
        // holding cols=b,c. AAC-items gets a row of its own, and ordering by PAGE puts AAC-items
        // first.
        assertEquals("AAC-items=cols=x;AAC-orders=cols=b,c;",
                rows("select PAGE, \"VALUE\" from WEBUSERGRIDSETTINGS where WEBUSER_ID = ? order by PAGE"));
        // The customer property is saved as 1 and then as 2, so only 2 is kept; status is a second
        // property on the same page and gets a second row.
        assertEquals("customer=2;status=open;",
                rows("select PROPERTY, \"VALUE\" from WEBUSERSEARCHSETTINGS where WEBUSER_ID = ? and PAGE = 'AAC-orders' order by PROPERTY"));
    }

    /**
     * Joins the first two columns of each row as first=second; in query order. An empty result
     * gives an empty string, and the query must have exactly one parameter, the web user id.
     */
    private static String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, WEB_USER);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
                }
            }
        }
        return sb.toString();
    }
}
