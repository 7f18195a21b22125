package obvatia.bl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.TestServer;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.license.LicInfo;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 licence upload/activation: the file name License_&lt;stage&gt;_&lt;name&gt;_&lt;time&gt;.&lt;customer&gt;
 * must name the environment the licence is made for (case ignored, an empty part matches any).
 */
public class LicenceFileEnvironmentTest {

    private static ServerMgr serverMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        serverMgr = ServerMgr.getInstance();
    }

    private static LicInfo licence(String stage, String name) {
        LicInfo licInfo = new LicInfo();
        licInfo.setEnvironmentStage(stage);
        licInfo.setEnvironmentName(name);
        return licInfo;
    }

    @Test
    public void fileNamingTheLicenceEnvironmentIsAccepted() throws Exception {
        serverMgr.checkLicenseEnvironment("License_TEST_Laundry_202612010800.PLT", licence("test", "LAUNDRY"));
        // a licence without an environment stage fits any stage in the name
        serverMgr.checkLicenseEnvironment("License_PROD_Laundry_202612010800.PLT", licence(null, "Laundry"));
    }

    @Test
    public void fileNamingAnotherStageOrNameIsRefused() throws Exception {
        for (String[] wrong : new String[][] { { "License_PROD_Laundry_202612010800.PLT", "TEST", "Laundry" },
                { "License_TEST_Other_202612010800.PLT", "TEST", "Laundry" } }) {
            try {
                serverMgr.checkLicenseEnvironment(wrong[0], licence(wrong[1], wrong[2]));
                fail("accepted " + wrong[0]);
            } catch (InvalidLicenseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(wrong[0]));
            }
        }
    }
}
