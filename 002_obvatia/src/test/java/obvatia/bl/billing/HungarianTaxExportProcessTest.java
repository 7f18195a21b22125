/*
 * Runs the tax export plant process once per scenario against a JDK HttpServer on the loopback
 * interface that plays the authority's token exchange and invoice services. Each outcome is read
 * from the plant process status, its log and the export tables. Setup creates five plants sharing
 * one country and currency, each with a business unit and customer under the plant's own id. Four
 * get tax export settings pointing at the local server; the unconfigured one gets none. The server
 * answers by login: one login gets an already expired token and another has its invoices refused.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.ws.taxhu.types.BasicResultType;
import obvatia.ws.taxhu.types.InvoiceOperationType;
import obvatia.ws.taxhu.types.ManageInvoiceRequest;
import obvatia.ws.taxhu.types.ManageInvoiceResponse;
import obvatia.ws.taxhu.types.TokenExchangeRequest;
import obvatia.ws.taxhu.types.TokenExchangeResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * D-146: the plant process that reports settled invoices to the tax authority
 * (HungarianTaxExport.doProcessForScheduler), run by the scheduler against an HTTP server of the test on this
 * machine standing in for the authority. The authority hands out the exchange token encrypted with the plant's
 * exchange key; the export must send it back decoded with the invoices, and store each invoice's result.
 */
public class HungarianTaxExportProcessTest {

    /**
     * One plant per scenario, so each test works on its own rows and test order does not matter.
     */
    static final long PLANT = 7100000;
    static final long UNCONFIGURED = 7100100;
    static final long REFUSED = 7100200;
    static final long CREDITS = 7100300;
    static final long EXPIRED = 7100400;
    /**
     * Its UTF-8 bytes are the AES key on both sides, so its length must stay a valid AES key size;
     * these 16 ASCII characters give 16 bytes.
     */
    static final String KEY = "71exchangeKey710";
    /**
     * The plain token the fake authority encrypts; manageInvoice accepts a request only when it
     * carries this exact text, so the export must have decrypted it.
     */
    static final String TOKEN = "exchange-token-71";

    static HttpServer authority;

    @BeforeClass
    public static void startServers() throws Exception {
        TestServer.start();
        // Port 0 lets the system pick a free port; the chosen port is read back when the
        // environment URL is built.
        authority = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        authority.createContext("/tokenExchange", HungarianTaxExportProcessTest::tokenExchange);
        authority.createContext("/manageInvoice", HungarianTaxExportProcessTest::manageInvoice);
        authority.start();
        // The environment ends with a slash, and the two contexts sit directly under it.
        String environment = "http://127.0.0.1:" + authority.getAddress().getPort() + "/";
        try (Connection con = TestServer.connection()) {
            process(con, 146, "Tax authority invoice export");
            // Inserted only when no HU_HU language exists, so a database that already has one
            // keeps its row.
            update(con, "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) select 7100000, 'HU_HU', 'Hungarian', 'N', 'hu' "
                    + "from DUAL where not exists (select 1 from LANGUAGES where CODE = 'HU_HU')");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) values (7100000, 'HUF', 2, 0)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (7100000, 'T7')");
            for (long plant : new long[] { PLANT, UNCONFIGURED, REFUSED, CREDITS, EXPIRED }) {
                // plant / 100 % 10 is the hundreds digit: 7100000 gives T70 and 7100400 gives T74,
                // so the five codes differ.
                plant(con, plant, "T7" + (plant / 100 % 10));
                update(con, "update PLANT set COUNTRY_ID = 7100000 where PLANT_ID = ?", plant);
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, ?, 'T7 unit', ?, 1, 1)",
                        plant, "T7" + (plant / 100 % 10), plant);
                update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGALNAME, VATNUMBER, COUNTRY_ID, ACTIVE, LANGUAGE_ID) "
                        + "values (?, ?, 'T7 customer', 'T7 customer Kft.', '71000000-2-41', 7100000, 'Y', 1)", plant, plant);
            }
            // UNCONFIGURED gets no settings row, and its run is expected to fail with the not
            // configured message.
            settings(con, PLANT, "t7user", environment);
            settings(con, REFUSED, "t7refused", environment);
            settings(con, CREDITS, "t7credits", environment);
            settings(con, EXPIRED, "t7expired", environment);
        }
        // Called after the settings rows are written, so the list it builds includes them.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void stopAuthority() {
        // stop(0) returns without waiting for exchanges still open.
        authority.stop(0);
    }

    @Test
    public void settledInvoiceIsReportedWithTheDecodedTokenAndMarkedExported() throws Exception {
        try (Connection con = TestServer.connection()) {
            invoice(con, 7100001, PLANT);
            runOnce(con, 7100010, PLANT, 146);
            String log = logLines(con, 7100010);
            // The log is the assertion message, so a failed status prints what the run wrote.
            assertEquals(log, 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7100010"));
            assertTrue(log, log.contains("Successfully exported no of invoices : 1"));
            // The fake authority returns T7 followed by each operation sent, so T7CREATE means
            // exactly one CREATE operation went out.
            assertEquals(0, number(con, "select EXPORTSTATUS from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100001"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100001 and TRANSACTIONID = 'T7CREATE'"));
            assertEquals(1, number(con, "select LINENUMBER from INVOICELINETAXEXPORT where INVOICELINE_ID = 7100001"));
            // the token exchange and the invoice request each took a request number
            assertEquals(2, number(con, "select REQUESTSEQUENCENR from PLANTTAXEXPORTSETTINGS where PLANT_ID = ?", PLANT));
        }
    }

    /** Errors end the run as failed and leave the invoice to be sent again; an empty run only warns. */
    @Test
    public void missingSettingsRefusalsAndExpiredTokensFailTheRunWhileNothingToSendOnlyWarns() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 7100110, UNCONFIGURED, 146);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7100110"));
            assertTrue(logLines(con, 7100110), logLines(con, 7100110).contains("Error plant not configured for using HU tax export"));

            // This runs before any invoice exists for REFUSED, so it has nothing to send and still
            // ends with status 2.
            runOnce(con, 7100210, REFUSED, 146);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7100210"));
            assertTrue(logLines(con, 7100210), logLines(con, 7100210).contains("No more not exported invoices"));

            invoice(con, 7100201, REFUSED);
            runOnce(con, 7100220, REFUSED, 146);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7100220"));
            // The handler answered 400 with INVALID_INVOICE, and the log must quote both the code
            // and the message.
            assertTrue(logLines(con, 7100220), logLines(con, 7100220).contains("INVALID_INVOICE T7 invoice refused"));
            assertEquals(0, number(con, "select count(*) from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100201"));

            // a token past its validity is asked for twice more, then the run gives up
            invoice(con, 7100401, EXPIRED);
            runOnce(con, 7100410, EXPIRED, 146);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7100410"));
            assertTrue(logLines(con, 7100410), logLines(con, 7100410).contains("Token expired"));
            // From the 0 stored in settings(), three token exchanges use numbers 1 to 3; the
            // counter stopping at 3 shows no invoice request followed.
            assertEquals(3, number(con, "select REQUESTSEQUENCENR from PLANTTAXEXPORTSETTINGS where PLANT_ID = ?", EXPIRED));
            assertEquals(0, number(con, "select count(*) from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100401"));
        }
    }

    /** A credit note is sent as a storno of a fully credited invoice, else as a modification of it. */
    @Test
    public void creditNoteIsSentAsStornoOrModificationOfTheCreditedInvoice() throws Exception {
        try (Connection con = TestServer.connection()) {
            // 7100301 is marked fully credited (CREDITED 1) and 7100302 is not (CREDITED 0). Both
            // get an export row with status 0, like the one a reported invoice has in the first
            // test.
            for (long credited : new long[] { 7100301, 7100302 }) {
                invoice(con, credited, CREDITS);
                update(con, "insert into INVOICEHEADERTAXEXPORT (INVOICEHEADER_ID, EXPORTSTATUS, TRANSACTIONID) values (?, 0, 'T7EARLIER')", credited);
                update(con, "update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", credited == 7100301 ? 1 : 0, credited);
            }
            creditNote(con, 7100303, 7100301);
            // Each credit note is created just before its own run, so each run sends one operation
            // and gets T7 plus that one name. If one request carried both, the handler would join
            // them into one id such as T7STORNOMODIFY.
            runOnce(con, 7100310, CREDITS, 146);
            creditNote(con, 7100304, 7100302);
            runOnce(con, 7100320, CREDITS, 146);
            assertEquals(1, number(con, "select count(*) from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100303 and TRANSACTIONID = 'T7STORNO'"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = 7100304 and TRANSACTIONID = 'T7MODIFY'"));
        }
    }

    /**
     * A credit note here is a regular invoice of CREDITS whose header points at the invoice it
     * credits.
     */
    private static void creditNote(Connection con, long id, long credited) throws Exception {
        invoice(con, id, CREDITS);
        update(con, "update INVOICEHEADER set CREDITEDINVOICEHEADER_ID = ? where INVOICEHEADER_ID = ?", credited, id);
    }

    private static void settings(Connection con, long plant, String login, String environment) throws Exception {
        // The counter starts at 0, and every row shares KEY, so the token handler can encrypt
        // without knowing the plant.
        update(con, "insert into PLANTTAXEXPORTSETTINGS (PLANT_ID, PLANTCODE, ENVIRONMENT, REQUESTSEQUENCENR, LOGIN, PASSWORD, TAXNUMBER, SIGNKEY, EXCHANGEKEY, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, 'T7', ?, 0, ?, 't7pass', '71000000-2-41', 't7sign', ?, 1, CURRENT_TIMESTAMP)", plant, environment, login, KEY);
    }

    /** A settled regular invoice of the plant's customer with one line. */
    private static void invoice(Connection con, long id, long plant) throws Exception {
        // The status comes by insert-select from the STATUS row of type IN and code 2, so without
        // that row no invoice is inserted; the invoice number is the id.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DOCUMENTTYPE, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                + "CURRENCY_ID, PAYTHISAMOUNT, TOTALAMOUNTEXCLVAT, ROUNDINGAMOUNT, STATUS_ID) select ?, ?, CURRENT_DATE, 1, ?, ?, 7100000, 127, 100, 0, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'IN' and CODE = '2'", id, id, plant, plant);
        // Line number 1 is the value the first test expects back in INVOICELINETAXEXPORT.
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, AMOUNT) values (?, ?, 1, 100)", id, id);
    }

    /** Answers with the token encrypted with the exchange key, as the authority does; an outdated one for the expired login. */
    private static void tokenExchange(HttpExchange exchange) {
        try {
            TokenExchangeRequest request = (TokenExchangeRequest) read(exchange, TokenExchangeRequest.class);
            TokenExchangeResponse response = new TokenExchangeResponse();
            response.setResult(result("OK", null, null));
            // AES in ECB mode with PKCS5 padding, then Base64, is what the export has to undo with
            // its exchange key to recover TOKEN.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            response.setEncodedExchangeToken(Base64.getEncoder().encodeToString(cipher.doFinal(TOKEN.getBytes(StandardCharsets.UTF_8))));
            boolean expired = "t7expired".equals(request.getUser().getLogin());
            // The expired login gets a validity one second in the past; the others get five
            // minutes (300000 ms).
            response.setTokenValidityTo(new Date(System.currentTimeMillis() + (expired ? -1000 : 300000)));
            write(exchange, 200, response);
        } catch (Exception e) {
            // Rethrown unchecked because a handler may only throw IOException.
            throw new IllegalStateException(e);
        }
    }

    /** Takes the invoices sent with the decoded token; refuses them for the refused plant's login. */
    private static void manageInvoice(HttpExchange exchange) {
        try {
            ManageInvoiceRequest request = (ManageInvoiceRequest) read(exchange, ManageInvoiceRequest.class);
            ManageInvoiceResponse response = new ManageInvoiceResponse();
            // A wrong or still encrypted token is refused the same way as the refused login.
            if (!TOKEN.equals(request.getExchangeToken()) || "t7refused".equals(request.getUser().getLogin())) {
                response.setResult(result("ERROR", "INVALID_INVOICE", "T7 invoice refused"));
                write(exchange, 400, response);
                return;
            }
            response.setResult(result("OK", null, null));
            // Appends every operation name in request order, for example T7CREATE for a single
            // CREATE.
            StringBuilder operations = new StringBuilder("T7");
            for (InvoiceOperationType operation : request.getInvoiceOperations().getInvoiceOperation()) {
                operations.append(operation.getInvoiceOperation());
            }
            response.setTransactionId(operations.toString());
            write(exchange, 200, response);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BasicResultType result(String funcCode, String errorCode, String message) {
        BasicResultType result = new BasicResultType();
        result.setFuncCode(funcCode);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    private static Object read(HttpExchange exchange, Class<?> type) throws Exception {
        // Builds a JAXB context for the given type on each call and unmarshals the request body
        // with it.
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(exchange.getRequestBody());
    }

    private static void write(HttpExchange exchange, int status, Object response) throws Exception {
        // Marshals into memory first because sendResponseHeaders needs the byte length before any
        // body is written.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        JAXBContext.newInstance(response.getClass()).createMarshaller().marshal(response, xml);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.size());
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            xml.writeTo(out);
        }
    }
}
