/*
 * Creates a user with a SHA-256 password and a workstation, then logs in over the remote bridge on
 * the port the test server returns. IPlantMgr is then driven through dynamic proxies that carry
 * the session UUID, so grid-view create, load and update take the same generic path a client uses.
 * The view is stored with its two columns out of display order and read back sorted by place. Its
 * column list is then replaced, and only the new column must remain.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.plant.IPlantMgr;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: a user's grid view is kept with its columns (which grid column, at which place and width,
 * shown or hidden) through the generic calls a client makes (remote bridge, logged-in session);
 * storing the view again replaces its columns.
 */
public class GridViewTest {

    /**
     * The same number also serves as the workstation id in the setup.
     */
    private static final long USER = 4600301L;
    private static final long GRID = 4600301L;

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The returned port is where the remote bridge connects.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The hash takes the user id and the plain password "pw-a4", which is the password
            // passed to login below.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, 'A4GRID', 'A4GRID', 'A4 grid views', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", USER, ABSEncryptionSHA256.hash(USER, "pw-a4"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'A4GRID-WS', 'A4 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy carries no session UUID because no session exists yet.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("A4GRID", "pw-a4", false, "A4GRID-WS", "127.0.0.1", 0, null, false);
        // Every later call carries the UUID of the session opened by the login.
        mgr = proxy(bridge, IPlantMgr.class, session.getSessionUUID());
    }

    @Test
    public void gridViewIsKeptWithItsColumnsInTheirPlaceAndStoringAgainReplacesThem() throws Exception {
        GridView view = new GridView();
        view.setGrid(new Grid(GRID));
        view.setShared(true);
        // Place 2 is added before place 1. Reading back 4600311 first therefore shows the columns
        // are returned by display sequence.
        view.getViewColumns().add(column(4600312L, 2, 80, true));
        view.getViewColumns().add(column(4600311L, 1, 120, false));
        long id = mgr.genericCreate(view);

        GridView read = mgr.genericLoad(id, GridView.class);
        assertEquals("4600311:120:false,4600312:80:true", columns(read));

        ArrayList<ViewColumn> replaced = new ArrayList<ViewColumn>();
        replaced.add(column(4600313L, 1, 60, true));
        read.setViewColumns(replaced);
        mgr.genericUpdate(read);
        // The two earlier columns are gone, so an update replaces the view's columns rather than
        // adding to them.
        assertEquals("4600313:60:true", columns(mgr.genericLoad(id, GridView.class)));
    }

    private static ViewColumn column(long gridColumn, int place, int width, boolean visible) {
        ViewColumn column = new ViewColumn();
        column.setGridColumn(new GridColumn(gridColumn));
        column.setDisplaySequence(place);
        column.setWidth(width);
        column.setVisible(visible);
        column.setDbFlag('I');
        return column;
    }

    /**
     * Builds "id:width:visible" entries joined by commas, e.g.
     * "4600311:120:false,4600312:80:true". The place is not written, and list order stands for it.
     */
    private static String columns(GridView view) {
        StringBuilder sb = new StringBuilder();
        for (Object o : view.getViewColumns()) {
            ViewColumn column = (ViewColumn) o;
            sb.append(sb.length() > 0 ? "," : "").append(column.getGridColumn().getID()).append(':').append(column.getWidth()).append(':')
                    .append(column.isVisible());
        }
        return sb.toString();
    }

    /**
     * Each call on the returned interface goes to RemoteBridgeProxy, which forwards it through
     * bridge.invoke together with the given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
