package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the default menu language of the client is the language whose code is the menu language of
 * the database settings: the part of the company code and language after the three-letter company
 * code. (The test database's settings code is longer than three letters, so the part read is not
 * the stored menu language; the language of that code is added as 9780001 when it is missing.)
 */
public class MenuBaseLanguageTest {

    private static final long LANGUAGE = 9780001L;

    private static IConfigurationMgr mgr;
    private static String menuCode;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
        // The first three characters are the company code and the rest is the menu language code.
        // For example, "ABCEN" gives "EN". A settings code shorter than three characters would
        // throw here.
        menuCode = mgr.getCompanyCodeAndLanguage().substring(3);
        // The language is added only when no language has that code, so an existing one is used as
        // it is.
        TestServer.update("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) select ?, ?, 'Acc13 menu language', 'N', 'en'"
                + " from DUAL where not exists (select 1 from LANGUAGES where CODE = ?)", LANGUAGE, menuCode, menuCode);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Only the row inserted under LANGUAGE is removed. A language that already had the code
        // stays.
        TestServer.update("delete from LANGUAGES where LANGUAGE_ID = ?", LANGUAGE);
        AppServer.endNestedSession();
    }

    @Test
    public void menuLanguageIsTheLanguageOfTheMenuCodeAfterTheCompanyCode() throws Exception {
        Language language = mgr.getDefaultLanguageForMenu();
        assertNotNull("language " + menuCode, language);
        assertEquals(menuCode, language.getCode());
        // The id is compared with whichever row has the code, the existing one or the one added
        // above.
        assertEquals(((Number) TestServer.query("select LANGUAGE_ID from LANGUAGES where CODE = ?", menuCode)).longValue(), language.getID());
    }
}
