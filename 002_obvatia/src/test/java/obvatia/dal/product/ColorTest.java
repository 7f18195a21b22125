/*
 * A color row with no country is inserted. The test loads it through the color delegate, changes
 * its RAL code and stores it, all in one transaction, then checks that COUNTRY_ID is still null.
 * As in the other tests, the server starts before the nested session is opened on its server
 * session.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Color;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A color kept as the color screen keeps it (ids 7731xxx). */
public class ColorTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void colorWithoutCountryIsStoredWithoutOne() throws Exception {
        TestServer.update("insert into COLOR (COLOR_ID, CODE) values (7731031, 'P1-C')");
        IPDColor pd = Main.getBean(IPDColor.class);
        Color color = new Color(7731031L);
        // loadInfo runs before store so the object carries the stored values. The lambda returns
        // null because inTransaction expects a call that returns a value.
        TestServer.inTransaction(() -> {
            pd.loadInfo(color);
            color.setRalCode("P1-RAL");
            pd.store(color);
            return null;
        });
        // A null COUNTRY_ID makes query return null; storing must not have filled in a country.
        assertNull(TestServer.query("select COUNTRY_ID from COLOR where COLOR_ID = 7731031"));
    }
}
