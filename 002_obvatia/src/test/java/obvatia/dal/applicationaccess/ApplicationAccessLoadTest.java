package obvatia.dal.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewMiscFilter;
import obvatia.bl.applicationaccess.WebUserSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading one stored row of the application-access delegates: a grid view's misc filter by its
 * view and component name, a web user session with its web user.
 */
public class ApplicationAccessLoadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void miscFilterIsLoadedByItsViewAndComponentName() throws Exception {
        TestServer.update("insert into VIEWMISCFILTER (GRIDVIEW_ID, COMPONENTNAME, \"VALUE\", SYSTEMUSER_ID, TIMESTAMP) values (9470001, 'onlyOpen', 'Y', 1, CURRENT_TIMESTAMP)");
        ViewMiscFilter filter = new ViewMiscFilter();
        filter.setGridView(new GridView(9470001L));
        filter.setComponentName("onlyOpen");
        TestServer.inTransaction(() -> {
            Main.getBean(IPDViewMiscFilter.class).load(filter);
            return null;
        });
        assertEquals("Y", filter.getValue());
    }

    @Test
    public void webUserSessionIsLoadedWithItsWebUser() throws Exception {
        TestServer.update("insert into WEBUSERSESSION (WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID) values (9470002, 'S-9470002', null, 9470003)");
        WebUserSession session = new WebUserSession(9470002L);
        TestServer.inTransaction(() -> {
            Main.getBean(IPDWebUserSession.class).loadInfo(session);
            return null;
        });
        assertEquals("S-9470002", session.getWebSessionID());
        assertEquals(9470003L, session.getWebUser().getID());
    }
}
