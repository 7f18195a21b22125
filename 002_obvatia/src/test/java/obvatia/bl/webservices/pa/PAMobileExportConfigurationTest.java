package obvatia.bl.webservices.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.ra.ConfigurationDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F3: the Packing Assistant app downloads the configuration of its plant through a mobile
 * session; the unique bundles add-on is reported as off while the plant holds no licence for it.
 */
public class PAMobileExportConfigurationTest {

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        int port = TestServer.start();
        // The mobile login runs on a thread of its own, as the login of the other tests does.
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginMobileUser(
                new DTOMobileDeviceInfo("MOB-PA-88001", "PA", "1.0", "13", 0)).getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void configurationOfThePlantReportsTheUnlicensedUniqueBundlesModuleAsOff() throws Throwable {
        // A plant held only in memory; its code "P1" is the one the module check at the end uses.
        Plant plant = new Plant(1);
        plant.setCode("P1");
        List<ConfigurationDTO> config = (List<ConfigurationDTO>) mobileServiceMgr.invokeService(
                PAMobileExportConfiguration.class, "exportConfigurationInfo", new Object[] { plant });
        // The configuration holds exactly the unique bundles entry.
        assertEquals(1, config.size());
        assertEquals("UNIQUEBUNDLES", config.get(0).getCode());
        assertEquals("false", config.get(0).getValue());
        assertEquals(1, config.get(0).getValueType());
        // The server agrees the plant has no such module, so the "false" above matches the licence
        // state.
        assertFalse(AppServer.getInstance().hasModule("P1", "UNIQUEBUNDLES"));
    }

    @Test
    public void moduleCheckWithoutAPlantAnswersOffInsteadOfFailing() throws Throwable {
        // a fresh service per call: no plant was given to this one
        assertEquals(Boolean.FALSE, mobileServiceMgr.invokeService(PAMobileExportConfiguration.class, "hasModuleUniqueBundles", new Object[0]));
    }

    /** Runs the call on a thread of its own, as the host of the apps opens a session for a request. */
    static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // Also used by PAPoolItemOutScanTest. The cause of an ExecutionException is rethrown so
        // callers see the login's own exception.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
