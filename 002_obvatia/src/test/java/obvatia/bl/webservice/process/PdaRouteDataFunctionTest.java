package obvatia.bl.webservice.process;

import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E10 PDAROUTEDATAUSDOWNLOAD / PDAROUTEDATAUSUPLOAD through the endpoint: the route assistant first
 * checks the plant and the PDA of the request and answers a WARNING (PDA001 unknown plant, PDA002
 * unknown device) without exchanging route data; the download picks the merged route assistant from
 * app version 20 on and the older one below it, both with the same check.
 */
public class PdaRouteDataFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * The values are put into the XML as given, without escaping.
     */
    private static String download(String version, String plant, String pda) {
        return "<PDARouteDataUSDownloadRequest><PDARouteDataUSDownload><AppVersion>" + version + "</AppVersion><PDACode>" + pda
                + "</PDACode><PlantCode>" + plant + "</PlantCode></PDARouteDataUSDownload></PDARouteDataUSDownloadRequest>";
    }

    @Test
    public void downloadChecksPlantAndDevice() throws Exception {
        // Version 21.00 is at or above 20, so the merged route assistant handles this request. The
        // plant check fails first.
        Answer unknownPlant = WebServiceEndpointTest.post("PDAROUTEDATAUSDOWNLOAD", "Retrieve", "T-AU17-PDA1", download("21.00", "AU17NOPLANT", "AU17PDA"));
        assertTrue(unknownPlant.header, unknownPlant.header.contains("<Code>PDA001</Code>"));
        assertTrue(unknownPlant.header, unknownPlant.header.contains("<ResponseCode>WARNING</ResponseCode>"));
        // P1 gets past the plant check, so the unknown device is what yields PDA002.
        Answer merged = WebServiceEndpointTest.post("PDAROUTEDATAUSDOWNLOAD", "Retrieve", "T-AU17-PDA2", download("21.00", "P1", "AU17NOPDA"));
        assertTrue(merged.header, merged.header.contains("<Code>PDA002</Code>"));
        // Version 12.00 is below 20, so the older assistant must give the same PDA002.
        Answer older = WebServiceEndpointTest.post("PDAROUTEDATAUSDOWNLOAD", "Retrieve", "T-AU17-PDA3", download("12.00", "P1", "AU17NOPDA"));
        assertTrue(older.header, older.header.contains("<Code>PDA002</Code>"));
    }

    @Test
    public void uploadChecksTheDevice() throws Exception {
        // The upload sends no AppVersion; only the device is in question.
        Answer answer = WebServiceEndpointTest.post("PDAROUTEDATAUSUPLOAD", "Update", "T-AU17-PDA4",
                "<PDARouteDataUSUploadRequest><PDARouteDataUSUpload><PDACode>AU17NOPDA</PDACode><PlantCode>P1</PlantCode>"
                        + "</PDARouteDataUSUpload></PDARouteDataUSUploadRequest>");
        assertTrue(answer.header, answer.header.contains("<Code>PDA002</Code>"));
        assertTrue(answer.header, answer.header.contains("<ResponseCode>WARNING</ResponseCode>"));
    }
}
