package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E10 PDAROUTEDATAUSDOWNLOAD through the endpoint for a PDA the plant knows: a device that no
 * driver carries is answered with PDA003; the device of a driver without a route waiting for
 * transfer (pocket PC status 3) with PDA004, nothing to download. (A waiting route stops on H2 in
 * the route-control load, see the README.)
 */
public class PdaRouteDataKnownDeviceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Both devices are on plant 1. Only AU17BRA1 is carried by a driver, through the
        // employee's MOBILEDEVICE_ID.
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (9140201, 'AU17BRA1', 'AU17B route PDA', 1, 'N')");
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (9140202, 'AU17BRA2', 'AU17B spare PDA', 1, 'N')");
        // The employee number equals the ROUTECONTROL DRIVERNUMBER below, which ties the route to
        // this driver.
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, SEARCHNAME, NAME, PLANT_ID, MOBILEDEVICE_ID) values (9140201, 9140201, 'AU17BDRV', 'AU17B driver', 1, 9140201)");
        // a route of the driver that was already transferred (status 1) is not offered again
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVERNUMBER, POCKETPCSTATUS, DRIVINGDATE) values (9140201, 1, 9140201, 1, CURRENT_DATE)");
    }

    private static Answer download(String version, String pda, String messageID) throws Exception {
        return WebServiceEndpointTest.post("PDAROUTEDATAUSDOWNLOAD", "Retrieve", messageID, "<PDARouteDataUSDownloadRequest><PDARouteDataUSDownload><AppVersion>"
                + version + "</AppVersion><PDACode>" + pda + "</PDACode><PlantCode>P1</PlantCode></PDARouteDataUSDownload></PDARouteDataUSDownloadRequest>");
    }

    @Test
    public void aDeviceWithoutDriverIsAnsweredWithPDA003() throws Exception {
        // AU17BRA2 exists but no employee carries it.
        Answer merged = download("21.00", "AU17BRA2", "T-AU17B-PDA1");
        assertTrue(merged.header, merged.header.contains("<Code>PDA003</Code>"));
        // The older assistant, below version 20, must give the same PDA003.
        Answer older = download("12.00", "AU17BRA2", "T-AU17B-PDA2");
        assertTrue(older.header, older.header.contains("<Code>PDA003</Code>"));
    }

    @Test
    public void theDriversDeviceWithoutAWaitingRouteGetsNothing() throws Exception {
        // The driver's only route has status 1 and none has status 3, so there is nothing to
        // download.
        Answer answer = download("21.00", "AU17BRA1", "T-AU17B-PDA3");
        assertTrue(answer.header, answer.header.contains("<Code>PDA004</Code>"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>WARNING</ResponseCode>"));
    }
}
