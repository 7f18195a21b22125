package obvatia.bl.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Web-service dispatch as the program's endpoint does it: an XML header with a function code and
 * a body, posted to the endpoint the server starts, answered by the function's handler.
 */
public class WebServiceEndpointTest {

    /** Header response and body of one answered request. */
    public static final class Answer {
        public final String header;
        public final String body;

        Answer(String header, String body) {
            this.header = header;
            this.body = body;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** Posts the request envelope text to the endpoint; answers HTTP status and body text. */
    private static Object[] postRaw(String envelope) throws Exception {
        // The endpoint URL uses the port of the server started in startServer, which must run
        // before any post.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServiceEndpoint.getRunningPort()
                + WebServiceEndpoint.PATH).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        // HttpURLConnection throws on getInputStream for 4xx and 5xx answers, so the error stream
        // is read instead; the refusal test relies on this to see 400 and 405.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        // Index 0 holds the HTTP status as an Integer, and index 1 holds the body decoded as
        // UTF-8.
        return new Object[] { status, buf.toString(StandardCharsets.UTF_8.name()) };
    }

    private static String escape(String text) {
        // The header and body travel as escaped text inside their envelope elements, not as nested
        // XML. "&" is replaced first so the "&lt;" and "&gt;" added afterwards are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Posts a function request (header fields and body XML) and answers the two response parts. */
    public static Answer post(String function, String transactionType, String bodyXml) throws Exception {
        // The default message ID is "T-" plus the function, e.g. "T-NOSUCHFUNCTION"; pass an
        // explicit one when log rows must be told apart.
        return post(function, transactionType, "T-" + function, bodyXml);
    }

    /** Posts a function request with the given message ID. */
    public static Answer post(String function, String transactionType, String messageID, String bodyXml) throws Exception {
        String header = "<ABSServiceHeader><Application>TEST</Application><Customer></Customer><Function>" + function
                + "</Function><MessageID>" + messageID + "</MessageID><TransactionType>" + transactionType
                + "</TransactionType><Version>1</Version><Webuser>tester</Webuser></ABSServiceHeader>";
        return postEnvelope(header, bodyXml);
    }

    /** Posts header and body text in the request envelope; answers the two response parts. */
    public static Answer postEnvelope(String header, String bodyXml) throws Exception {
        Object[] raw = postRaw("<WebServiceRequest><Header>" + escape(header) + "</Header><Request>" + escape(bodyXml)
                + "</Request></WebServiceRequest>");
        // The response body is the failure message, so a non-200 status shows what the server
        // answered.
        assertEquals(raw[1].toString(), 200, raw[0]);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(raw[1].toString().getBytes(StandardCharsets.UTF_8)));
        // Both parts come back as escaped text; getTextContent unescapes them, which is why tests
        // search for plain tags like "<Code>Error</Code>". Only the first element of each name is
        // read.
        return new Answer(doc.getElementsByTagName("HeaderResponse").item(0).getTextContent(),
                doc.getElementsByTagName("Response").item(0).getTextContent());
    }

    @Test
    public void unknownFunctionIsAnsweredAsError() throws Exception {
        Answer answer = post("NOSUCHFUNCTION", "New", "<Nothing/>");
        assertTrue(answer.body, answer.body.contains("<Code>Error</Code>"));
        assertTrue(answer.body, answer.body.contains("NOSUCHFUNCTION"));
    }

    /**
     * The web service log row of a message (return code, error code), or null when none was written.
     */
    public static String[] logRow(String messageID) throws Exception {
        try (java.sql.Connection con = TestServer.connection();
             java.sql.PreparedStatement ps = con.prepareStatement(
                     "SELECT RETURNCODE, CODE, FUNCTION FROM ABSWEBSRVLOG WHERE MESSAGEID = ? ORDER BY ABSWEBSRVLOG_ID DESC")) {
            ps.setString(1, messageID);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // The newest row is first because IDs are sorted descending. Only that row is
                // answered, as return code, code and function, or null when the message left no
                // row.
                return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
            }
        }
    }

    @Test
    public void headerThatIsNoABSServiceHeaderIsAnsweredAsError() throws Exception {
        Answer answer = postEnvelope("<Unknown/>", "<UserGroupRequest/>");
        assertTrue(answer.body, answer.body.contains("<Code>Error</Code>"));
        // A header that is not an ABSServiceHeader still gets a 200 answer, with an empty header
        // response.
        assertEquals("", answer.header);
    }

    @Test
    public void requestsOtherThanAPostedEnvelopeAreRefused() throws Exception {
        // A root other than WebServiceRequest is refused with 400, and so is text that is not XML.
        Object[] raw = postRaw("<Other/>");
        assertEquals(400, raw[0]);
        raw = postRaw("not xml");
        assertEquals(400, raw[0]);
        // No method is set and nothing is written, so this is a plain GET, which the endpoint
        // refuses with 405.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServiceEndpoint.getRunningPort()
                + WebServiceEndpoint.PATH).openConnection();
        assertEquals(405, con.getResponseCode());
    }
}
