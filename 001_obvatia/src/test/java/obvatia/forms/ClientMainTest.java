/*
 * Test of the client's startup against a server in the same JVM: the class-level setup starts the
 * test server, seeds a user and workstation row, and logs the client in through the proxy's remote
 * bridge. The tests then check the session's user and plant, refused logins, logout followed by a
 * fresh login, and the callback relay of a server job's progress. The proxy singleton's session is
 * shared by all tests and by other test classes that call logIn. The test that logs out restores
 * the session before it ends, so test order does not matter.
 */
package obvatia.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.UserSession;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.IProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's start: it logs in to the running server through the remote bridge and from then on
 * calls the server in its session; the callback thread relays a server job's progress.
 */
public class ClientMainTest {

    /**
     * The seeded user, password and workstation must match what insertUserAndWorkstation writes,
     * or the login is refused.
     */
    static final String USER = "CLIENTTEST";
    static final String PASSWORD = "clientpw";
    static final String WORKSTATION = "CLIENTWS";

    /**
     * Set by each logIn call to the port TestServer.start returns; ClientMain.login connects to it
     * on localhost.
     */
    private static int port;

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        logIn();
    }

    /** Starts the server and logs the client in as the test user, once per JVM. */
    public static synchronized void logIn() throws Exception {
        // TestServer.start runs on every call, but the login below is skipped while the proxy
        // still holds a session, so repeated calls keep the existing session.
        port = TestServer.start();
        if (ProxyAppServer.getInstance().getUserSession() == null) {
            insertUserAndWorkstation();
            ClientMain.login("localhost", port, USER, PASSWORD, WORKSTATION);
        }
    }

    /** The test user (password stored as the login checks it) and workstation of business unit 1; once per JVM. */
    static synchronized void insertUserAndWorkstation() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Only the user row is probed: if user 9101 exists, the workstation is taken as
            // inserted too, since both are written together below.
            if (con.createStatement().executeQuery("select 1 from SYSTEMUSER where SYSTEMUSER_ID = 9101").next()) {
                return;
            }
            try (PreparedStatement ps = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, "
                    + "USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, PASSWORD, PASSWORDENCRYPTION, "
                    + "UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (9101, ?, ?, 'Client test', 1, 1, 'Y', 'N', 'N', 0, ?, 'SHA256', 1, CURRENT_TIMESTAMP)")) {
                ps.setString(1, USER);
                ps.setString(2, USER);
                // The stored hash is salted with the same id 9101 written as SYSTEMUSER_ID, so
                // changing the id in one place breaks the login check.
                ps.setString(3, ABSEncryptionSHA256.hash(9101L, PASSWORD));
                ps.executeUpdate();
            }
            // The workstation is bound to business unit 1 and plant 1, which is where the
            // session's current plant and business unit asserted below come from.
            try (PreparedStatement ps = con.prepareStatement("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, ACTIVE, "
                    + "BUSINESSUNIT_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9101, ?, 'Client test station', 'Y', 1, 1, 1, CURRENT_TIMESTAMP)")) {
                ps.setString(1, WORKSTATION);
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void clientLogsInThroughTheBridgeAndCallsTheServerInItsSession() throws Exception {
        ProxyAppServer proxy = ProxyAppServer.getInstance();
        // isRemote must be true here: it shows the session goes through the bridge rather than to
        // an in-process server.
        assertTrue(proxy.isRemote());
        UserSession session = proxy.getUserSession();
        assertNotNull(session.getSessionUUID());
        assertEquals(9101L, proxy.getCurrentSysUserID());
        assertEquals(1L, proxy.getCurrentPlant().getID());
        assertEquals("P1", proxy.getCurrentPlant().getCode());
        assertEquals(1L, ABSSettings.getCurrentBusinessUnit().getID());
        // a session call through the bridge: a setting of the plant stored on the server
        assertEquals(1, proxy.getIntSettingValue(proxy.getCurrentPlant(), "LOGDESTINATION"));
        assertFalse(proxy.getBooleanSettingValue("SETTLEMENTACTIVE"));
    }

    @Test
    public void wrongPasswordOrUnknownWorkstationIsRefused() throws Exception {
        ProxyAppServer proxy = ProxyAppServer.getInstance();
        UserSession before = proxy.getUserSession();
        try {
            // A refused login must leave the proxy's existing session in place; the UUID
            // comparison at the end checks this.
            proxy.login(USER, "wrong", WORKSTATION, "127.0.0.1", 0, null);
            fail("wrong password accepted");
        } catch (InvalidSysUserException expected) {
            // refused; the session of the client stays
        }
        try {
            proxy.login(USER, PASSWORD, "NOSUCHWS", "127.0.0.1", 0, null);
            fail("unknown workstation accepted");
        } catch (Exception expected) {
            // The unknown workstation can surface as any Exception, so its type is asserted inside
            // the catch instead of being named in the catch clause.
            assertTrue(expected.toString(), expected instanceof obvatia.exceptions.ServerArchipelException);
        }
        assertEquals(before.getSessionUUID(), proxy.getUserSession().getSessionUUID());
    }

    @Test
    public void loggedOutClientIsRefusedUntilItLogsInAgain() throws Exception {
        ProxyAppServer proxy = ProxyAppServer.getInstance();
        // The server reference is captured before logout so that a call can still be sent under
        // the closed session and checked for refusal.
        IAppServer sessionBound = proxy.getAppServer();
        ClientMain.logout();
        assertNull(proxy.getUserSession());
        try {
            sessionBound.getIntSettingValue(new Plant(1L), "LOGDESTINATION");
            fail("call in a closed session accepted");
        } catch (Exception expected) {
            // the server no longer knows the session
        }
        // With the session now null, logIn logs in again; the user row already exists, so the
        // seeding step returns early.
        logIn();
        assertEquals(1, proxy.getIntSettingValue(proxy.getCurrentPlant(), "LOGDESTINATION"));
    }

    @Test(timeout = 20000)
    public void callbackThreadRelaysTheServersProgressAndTheCancel() throws Exception {
        // the client polls the server's callback manager through the bridge
        assertTrue(java.lang.reflect.Proxy.isProxyClass(ProxyAppServer.getInstance().getCallbackManager().getClass()));
        // nanoTime makes the job identifier unique, so leftover state from an earlier job on the
        // server cannot match it.
        CallbackObject job = new CallbackObject("clienttest-" + System.nanoTime());
        Listener listener = new Listener();
        CallbackThread thread = new CallbackThread(listener, job);
        thread.start();
        // the server side of the job (same JVM: the server's callback manager)
        job.startProcess();
        job.setNoOfUnitsBar(2);
        job.setMessage("first");
        job.incrementBar();
        job.setMessage("second");
        job.endProcess();
        // The latch is released only by the listener's endProcess; the join then gives the relay
        // thread time to finish.
        assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
        thread.join(5000);
        assertTrue(listener.started);
        assertEquals(2, listener.units);
        assertEquals(1, listener.done);
        assertEquals("[first, second]", listener.messages.toString());
        // the relay dropped the job on the server
        assertEquals(null, CallbackManager.getInstance().getCallbackObjectUpdate(job.getIdentifier(), 0, false));

        // a cancel in the client reaches the job on the server
        CallbackObject cancelled = new CallbackObject("clienttest-c" + System.nanoTime());
        Listener canceller = new Listener();
        canceller.cancel = true;
        CallbackThread relay = new CallbackThread(canceller, cancelled);
        // Here the job is started before the relay thread, unlike the first case. The loop polls
        // every 50 ms for up to 10 s until the listener's cancel flag reaches the server-side job.
        cancelled.startProcess();
        relay.start();
        long until = System.currentTimeMillis() + 10000;
        while (!cancelled.isProcessCancelled() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(cancelled.isProcessCancelled());
        cancelled.endProcess();
        relay.join(5000);
    }

    /** Progress window stand-in that records what the relay tells it. */
    static class Listener implements IProgressListener {
        /**
         * Written by the callback thread and read by the test thread: the latch and volatile
         * fields make those writes visible. messages is a plain list, read only after the latch
         * has been released.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        final ArrayList<Object> messages = new ArrayList<Object>();
        volatile boolean started;
        volatile boolean cancel;
        volatile int units;
        volatile int done;
        private CallbackObject callbackObject;

        public void startProcess() {
            started = true;
        }

        public void endProcess() {
            ended.countDown();
        }

        public void setNoOfUnitsBar(int numberOfUnits) {
            units = numberOfUnits;
        }

        public void setNoOfSubunitsBar(int numberOfSubunits) {
        }

        public void setCurrentNoOfUnitsBar(int amountDone) {
            done = amountDone;
        }

        public void setCurrentNoOfSubunitsBar(int amountDone) {
        }

        public boolean isProcessCancelled() {
            return cancel;
        }

        public boolean isProcessStarted() {
            return started;
        }

        public boolean isProcessEnded() {
            // Ended is derived from the latch, so it becomes true at the first endProcess and
            // stays true.
            return ended.getCount() == 0;
        }

        public void appendMessagesToWindow(ArrayList newMessages) {
            messages.addAll(newMessages);
        }

        public void setProcessedObjects(ArrayList processedObjects) {
        }

        public void setCallbackObject(CallbackObject callbackObject) {
            this.callbackObject = callbackObject;
        }

        public CallbackObject getCallbackObject() {
            return callbackObject;
        }
    }

    /** Runs the call on the Swing event thread, as a user's action runs, and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        // One-element arrays carry the result and the exception out of the lambda, which can only
        // capture effectively final locals.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until the call has run, and it throws an Error if called from the
        // event thread itself, so this helper must be called from another thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        // An exception caught on the event thread is rethrown here on the caller's thread, so
        // tests see it as if the call had run locally.
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
