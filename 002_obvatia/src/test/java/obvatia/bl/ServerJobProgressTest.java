package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackObjectUpdate;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C5: the progress of a background job on the server, as the progress window follows it through
 * the server manager (CallbackThreadServer): each poll brings the bar and only the messages not
 * shown yet; Cancel in the window reaches the job, the job's end reaches the window, and a removed
 * job answers nothing.
 */
public class ServerJobProgressTest {

    private static IServerMgr serverMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        final IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true, "localhost", TestServer.start());
        serverMgr = (IServerMgr) Proxy.newProxyInstance(IServerMgr.class.getClassLoader(), new Class[] { IServerMgr.class },
                new RemoteBridgeProxy(IServerMgr.class, bridge::invoke));
    }

    @Test
    public void windowFollowsTheJobAndItsCancelReachesTheJob() throws Exception {
        CallbackObject job = new CallbackObject("srv13-job-" + System.nanoTime());
        job.startProcess();
        job.setNoOfUnitsBar(3);
        job.setMessage("invoice 1 sent");
        job.incrementBar();

        CallbackObjectUpdate update = serverMgr.getCallbackObjectUpdate(job.getIdentifier(), 0, false);
        assertTrue(update.isProcessStarted());
        assertEquals(3, update.getNoOfUnitsBar());
        assertEquals(1, update.getCurrentNoOfUnitsBar());
        assertEquals(Arrays.asList("invoice 1 sent"), update.getMessages(0));

        // the next poll brings only the new message; a reconnected window is told so
        job.setMessage("invoice 2 sent");
        update = serverMgr.getCallbackObjectUpdate(job.getIdentifier(), 1, true);
        assertEquals(CallbackObjectUpdate.TYPE_RECONNECTED, update.getType());
        assertEquals(Arrays.asList("invoice 2 sent"), update.getMessages(1));

        // Cancel in the window: the job sees it, and so does the next poll
        assertFalse(job.isProcessCancelled());
        serverMgr.cancelCallbackObject(job.getIdentifier());
        assertTrue(job.isProcessCancelled());
        assertTrue(serverMgr.getCallbackObjectUpdate(job.getIdentifier(), 2, false).isProcessCancelled());

        // the window ends the job it follows; once removed, the job answers nothing
        serverMgr.endCallbackObject(job.getIdentifier());
        assertTrue(job.isProcessEnded());
        assertTrue(serverMgr.getCallbackObjectUpdate(job.getIdentifier(), 2, false).isProcessEnded());
        serverMgr.removeCallbackObject(job.getIdentifier());
        assertNull(serverMgr.getCallbackObjectUpdate(job.getIdentifier(), 0, false));
    }
}
