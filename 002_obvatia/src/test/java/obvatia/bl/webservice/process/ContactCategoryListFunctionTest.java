/*
 * Seeds two contact categories, of which only AU17CC1 gets a description, in language 1. It posts
 * CONTACTCATEGORYLIST once as a retrieve, checking that this code and description appear and
 * AU17CC2 does not, and once with the action New, expecting ABS006.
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
 * E14 CONTACTCATEGORYLIST through the endpoint: the list answers the contact categories that have a
 * description in the web session's language, with that description, and no others; only a
 * retrieve is allowed.
 */
public class ContactCategoryListFunctionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CONTACTCATEGORY (CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY, TIMESTAMP) values (9030001, 'AU17CC1', 'N', CURRENT_TIMESTAMP)");
        TestServer.update("insert into CONTACTCATEGORY_DESC (CONTACTCATEGORY_ID, LANGUAGE_ID, DESCRIPTION, TIMESTAMP) values (9030001, 1, 'Audit category', CURRENT_TIMESTAMP)");
        // This category has no description row in any language, so it is the one that must be left
        // out of the list.
        TestServer.update("insert into CONTACTCATEGORY (CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY, TIMESTAMP) values (9030002, 'AU17CC2', 'N', CURRENT_TIMESTAMP)");
    }

    @Test
    public void listsTheCategoriesDescribedInTheSessionLanguage() throws Exception {
        // The empty request element sends no filter at all.
        Answer answer = WebServiceEndpointTest.post("CONTACTCATEGORYLIST", "Retrieve", "T-AU17-CC1", "<ContactCategoryListRequest/>");
        assertTrue(answer.header, answer.header.contains("<ResponseCode>OK</ResponseCode>"));
        assertTrue(answer.body, answer.body.contains("AU17CC1"));
        assertTrue(answer.body, answer.body.contains("Audit category"));
        assertFalse(answer.body, answer.body.contains("AU17CC2"));
    }

    @Test
    public void onlyARetrieveIsAllowed() throws Exception {
        // The same request body with the action New is refused in the header with code ABS006.
        Answer answer = WebServiceEndpointTest.post("CONTACTCATEGORYLIST", "New", "T-AU17-CC2", "<ContactCategoryListRequest/>");
        assertTrue(answer.header, answer.header.contains("<Code>ABS006</Code>"));
    }
}
