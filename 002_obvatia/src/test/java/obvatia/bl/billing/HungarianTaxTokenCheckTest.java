/*
 * Calls the credentials check of the tax settings directly, inside a plant session, against a JDK
 * HttpServer on the loopback interface that answers only token exchange requests. Three plants,
 * one per test, each get a settings row with request number 40. Each test passes settings with
 * that same number and expects 41 stored afterwards, whether the check succeeded, was refused or
 * reached no server. The fake authority refuses by login, not by plant.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.inPlantSession;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.ws.taxhu.types.BasicResultType;
import obvatia.ws.taxhu.types.TokenExchangeRequest;
import obvatia.ws.taxhu.types.TokenExchangeResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * G9: the credentials check of the tax-authority settings (HungarianTaxExportTest.testToken) asks the authority,
 * a local HTTP server of the test, for an exchange token: a token that decodes with the exchange key reports
 * success, a refusal reports the authority's error code and message, an unreachable authority reports that no
 * token came; on every path the request number it used is stored for the plant.
 */
public class HungarianTaxTokenCheckTest {

    /**
     * Used by both the settings and the handler; its 16 ASCII characters make a 16-byte AES key.
     */
    private static final String KEY = "913exchangeKey13";
    private static HttpServer authority;
    private static String environment;

    @BeforeClass
    public static void startServers() throws Exception {
        TestServer.start();
        // Port 0 picks a free port, which is read back into environment once the server has
        // started.
        authority = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        authority.createContext("/tokenExchange", HungarianTaxTokenCheckTest::tokenExchange);
        authority.start();
        environment = "http://127.0.0.1:" + authority.getAddress().getPort() + "/";
        try (Connection con = TestServer.connection()) {
            // Plants 9130100, 9130200 and 9130300 get codes AU15T1 to AU15T3; check() rebuilds
            // each code the same way.
            for (long plant = 9130100; plant <= 9130300; plant += 100) {
                TestServer.plant(con, plant, "AU15T" + (plant / 100 % 10));
                update(con, "insert into PLANTTAXEXPORTSETTINGS (PLANT_ID, PLANTCODE, ENVIRONMENT, REQUESTSEQUENCENR, LOGIN, PASSWORD, TAXNUMBER, SIGNKEY, EXCHANGEKEY, "
                        + "SYSTEMUSER_ID, TIMESTAMP) values (?, 'AU15T', ?, 40, 'au15', 'au15pass', '91300000-2-41', 'au15sign', ?, 1, CURRENT_TIMESTAMP)", plant, environment, KEY);
            }
        }
    }

    @AfterClass
    public static void stopAuthority() {
        authority.stop(0);
    }

    @Test
    public void decodedTokenReportsSuccess() throws Exception {
        assertEquals("Credentials successfull tested", check(9130100, "au15", environment));
        // The 40 passed in by check() plus the one token request gives 41.
        assertEquals(41, number("select REQUESTSEQUENCENR from PLANTTAXEXPORTSETTINGS where PLANT_ID = 9130100"));
    }

    @Test
    public void refusalReportsTheAuthoritysError() throws Exception {
        assertEquals("Credentials test failed INVALID_SECURITY_USER AU15 login refused", check(9130200, "au15refused", environment));
        // A refused token request still used up a request number.
        assertEquals(41, number("select REQUESTSEQUENCENR from PLANTTAXEXPORTSETTINGS where PLANT_ID = 9130200"));
    }

    @Test
    public void unreachableAuthorityReportsNoToken() throws Exception {
        // Points the check at port 1 instead of the local authority and expects the no-token
        // message.
        String message = check(9130300, "au15", "http://127.0.0.1:1/");
        // The message is the assertion text, so the whole message prints if it lacks the prefix.
        assertEquals(message, true, message.startsWith("Unable TO get token "));
        assertEquals(41, number("select REQUESTSEQUENCENR from PLANTTAXEXPORTSETTINGS where PLANT_ID = 9130300"));
    }

    /** The check as the settings dialog starts it, with the settings it shows (request number 40). */
    private static String check(long plant, String login, String env) throws Exception {
        // Fresh settings carrying the stored row's values, set one by one; the environment comes
        // from the caller so one test can aim elsewhere.
        PlantTaxExportSettings settings = new PlantTaxExportSettings(plant);
        settings.setEnvironment(env);
        settings.setRequestSequenceNR(40);
        settings.setLogin(login);
        settings.setPassword("au15pass");
        settings.setTaxNumber("91300000-2-41");
        settings.setSignKey("au15sign");
        settings.setExchangeKey(KEY);
        // A one-element array, because the lambda can capture only effectively final locals yet
        // must hand back the message.
        String[] message = new String[1];
        // Runs the check of the HungarianTaxExportTest bean inside inPlantSession for the plant
        // and stores its result text.
        inPlantSession(plant, "AU15T" + (plant / 100 % 10), plant, "AU15TBU", () -> message[0] = Main.getBean(HungarianTaxExportTest.class).testToken(settings));
        return message[0];
    }

    /** Answers the token encrypted with the exchange key, or refuses the refused login with status 400. */
    private static void tokenExchange(HttpExchange exchange) {
        try {
            TokenExchangeRequest request = (TokenExchangeRequest) JAXBContext.newInstance(TokenExchangeRequest.class).createUnmarshaller()
                    .unmarshal(exchange.getRequestBody());
            TokenExchangeResponse response = new TokenExchangeResponse();
            BasicResultType result = new BasicResultType();
            int status = 200;
            // Only the login decides: au15refused gets an ERROR result, status 400 and no token.
            if ("au15refused".equals(request.getUser().getLogin())) {
                result.setFuncCode("ERROR");
                result.setErrorCode("INVALID_SECURITY_USER");
                result.setMessage("AU15 login refused");
                status = 400;
            } else {
                result.setFuncCode("OK");
                // The same AES/ECB/PKCS5 encryption plus Base64 that the check must undo with its
                // exchange key.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
                response.setEncodedExchangeToken(Base64.getEncoder().encodeToString(cipher.doFinal("au15-token".getBytes(StandardCharsets.UTF_8))));
                response.setTokenValidityTo(new Date(System.currentTimeMillis() + 300000));
            }
            response.setResult(result);
            // Buffered so that sendResponseHeaders gets the byte length before the body.
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            JAXBContext.newInstance(TokenExchangeResponse.class).createMarshaller().marshal(response, xml);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, xml.size());
            try (OutputStream out = exchange.getResponseBody()) {
                xml.writeTo(out);
            }
        } catch (Exception e) {
            // Rethrown unchecked because a handler may only throw IOException.
            throw new IllegalStateException(e);
        }
    }
}
