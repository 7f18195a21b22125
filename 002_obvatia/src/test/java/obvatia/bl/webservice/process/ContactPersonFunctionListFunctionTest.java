/*
 * Seeds two contact person functions, only AU17CPF1 with a description in language 1, then posts
 * one retrieve and checks that the answer contains that code and its description but not AU17CPF2.
 */
package obvatia.bl.webservice.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E14 CONTACTPERSONFUNCTIONLIST through the endpoint: the list answers the contact person functions
 * described in the web session's language, with that description, and no others.
 */
public class ContactPersonFunctionListFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE, TIMESTAMP) values (9030001, 'AU17CPF1', CURRENT_TIMESTAMP)");
        TestServer.update("insert into CONTACTPERSONFUNCTION_DESC (CONTACTPERSONFUNCTION_ID, LANGUAGE_ID, DESCRIPTION, TIMESTAMP) values (9030001, 1, 'Audit buyer', CURRENT_TIMESTAMP)");
        // No description row is written for this function, so it has to be missing from the
        // answer.
        TestServer.update("insert into CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE, TIMESTAMP) values (9030002, 'AU17CPF2', CURRENT_TIMESTAMP)");
    }

    @Test
    public void listsTheFunctionsDescribedInTheSessionLanguage() throws Exception {
        // Each assertion passes the header or body as its message, so a failure prints the whole
        // text that was searched.
        Answer answer = WebServiceEndpointTest.post("CONTACTPERSONFUNCTIONLIST", "Retrieve", "T-AU17-CPF1", "<ContactPersonFunctionListRequest/>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("AU17CPF1"));
        assertTrue(answer.body, answer.body.contains("Audit buyer"));
        assertFalse(answer.body, answer.body.contains("AU17CPF2"));
    }
}
