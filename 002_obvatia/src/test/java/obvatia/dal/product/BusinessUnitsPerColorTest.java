/*
 * Checks that loading the business units of a color with no business unit linked fails with
 * NoDataFoundException, inside one nested session on the server session.
 */
package obvatia.dal.product;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.NoDataFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The business units of a color as the color screen loads them (ids 7732xxx). */
public class BusinessUnitsPerColorTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        // Closes the nested session that startServer opened.
        AppServer.endNestedSession();
    }

    @Test(expected = NoDataFoundException.class)
    public void businessUnitNotLinkedToTheColorIsNotFound() throws Exception {
        // Color 7732001 gets a row but no business unit link, so loadInfo has nothing to find.
        TestServer.update("insert into COLOR (COLOR_ID, CODE) values (7732001, 'BUPC-C')");
        BusinessUnitsPerColor bupc = new BusinessUnitsPerColor(1L);
        bupc.setColor(new Color(7732001L));
        // The test passes only if the exception leaves inTransaction.
        TestServer.inTransaction(() -> {
            Main.getBean(IPDBusinessUnitsPerColor.class).loadInfo(bupc);
            return null;
        });
    }
}
