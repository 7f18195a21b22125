/*
 * Sets up a test server with a user, a workstation, two delivery terms and one shipment type, each
 * with a description, then logs in over the remote bridge and checks what the delivery manager
 * lists. The login call goes through a proxy without a session; the returned session's UUID is
 * then bound into the delivery manager proxy, so the rows must be inserted before the login.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the delivery terms and shipment types a client lists through the delivery manager (remote
 * bridge, logged-in session), each with its code, its descriptions per language and, for a
 * delivery term, the maximum net order value it applies to; a selection on the code narrows the
 * list.
 */
public class DeliveryTermsTest {

    /**
     * A dynamic proxy whose calls all go over the remote bridge carrying the logged-in session's
     * UUID.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA-256 hash of the user id 87201 together with "pw-dl2",
            // so the login below only succeeds while the id, password and PASSWORDENCRYPTION value
            // stay in step.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (87201, 'DL2TERMS', 'DL2TERMS', 'DL2 terms user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(87201L, "pw-dl2"));
            // The workstation code DL2-WS is the one passed to the login.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (87201, 'DL2-WS', 'DL2 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into DELIVERYTERM (DELIVERYTERM_ID, CODE, MAXNETORDERVALUE, SYSTEMUSER_ID, TIMESTAMP) values (87201, 'DL2FREE', 250, 1, CURRENT_TIMESTAMP)");
            // The second DL2 term has no description row; only 87201 gets one.
            TestServer.update(con, "insert into DELIVERYTERM (DELIVERYTERM_ID, CODE, MAXNETORDERVALUE, SYSTEMUSER_ID, TIMESTAMP) values (87202, 'DL2PAID', 0, 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into DELIVERYTERM_DESC (DELIVERYTERM_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (87201, 1, 'Free delivery', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into SHIPMENTTYPE (SHIPMENTTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (87201, 'DL2AIR', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into SHIPMENTTYPE_DESC (SHIPMENTTYPE_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (87201, 1, 'Air freight', 1, CURRENT_TIMESTAMP)");
        }
        // The port returned by TestServer.start is where the bridge connects.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // No session exists yet, so this proxy carries a null session UUID.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("DL2TERMS", "pw-dl2", false, "DL2-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void termsAndShipmentTypesAreListedWithTheirDescriptions() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 1, "DL2FREE", 9);
        ArrayList terms = mgr.getAllDeliveryTerms(sc);
        assertEquals(1, terms.size());
        DeliveryTerm term = (DeliveryTerm) terms.get(0);
        // The inserted value 250 comes back printed as 250.0, and get(0) relies on 87201 having
        // exactly one description.
        assertEquals("DL2FREE|250.0|Free delivery", term.getCode() + "|" + term.getMaxNetOrderValue() + "|" + term.getAllDescriptions().get(0).getDescription());

        int dl2 = 0;
        // A null selection lists every term; only the DL2 codes are counted, so other terms in the
        // database do not change the expected 2.
        for (Object o : mgr.getAllDeliveryTerms(null)) {
            dl2 += ((DeliveryTerm) o).getCode().startsWith("DL2") ? 1 : 0;
        }
        assertEquals("without a selection all terms", 2, dl2);

        sc = new SelectionCriteria();
        sc.addCondition("code", 1, "DL2AIR", 9);
        ShipmentType type = (ShipmentType) mgr.getAllShipmentTypes(sc).get(0);
        assertEquals("DL2AIR|Air freight", type.getCode() + "|" + type.getAllDescriptions().get(0).getDescription());
    }

    /**
     * Builds a JDK proxy implementing the interface, whose handler forwards each call through
     * bridge::invoke with the given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
