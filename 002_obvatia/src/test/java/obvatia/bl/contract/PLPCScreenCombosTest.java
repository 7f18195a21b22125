/*
 * Checks the combo data the contract manager returns for the product-line screen. Two season types
 * are inserted in the setup, one active and one not, and the test checks that the second list
 * holds the active one with its code and description and leaves out the inactive one.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the product-line screen's combo data through the contract manager; its second list holds the
 * active season types with their code and description. Season types 51000xx of its own.
 */
public class PLPCScreenCombosTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The rows are written through a plain JDBC statement. Try-with-resources closes the
        // statement and the connection.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into SEASONTYPE (SEASONTYPE_ID, CODE, DESCRIPTION, ACTIVE) values (5100001, 'P5A-SUMMER', 'Summer only', 'Y')");
            st.executeUpdate("insert into SEASONTYPE (SEASONTYPE_ID, CODE, DESCRIPTION, ACTIVE) values (5100002, 'P5A-OLD', 'Retired', 'N')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void comboListsHoldTheActiveSeasonTypes() throws Exception {
        ArrayList<?> info = Main.getBean(IContractMgr.class).getFixedInfoForCombosInPLPCScreen();
        // Nine lists come back; only the list at index 1 is checked here.
        assertEquals(9, info.size());
        ArrayList<?> seasonTypes = (ArrayList<?>) info.get(1);
        SeasonType summer = null;
        for (Object o : seasonTypes) {
            SeasonType st = (SeasonType) o;
            // Season type 5100002 has ACTIVE 'N', so it must not be listed.
            assertTrue("inactive season type listed", st.getID() != 5100002L);
            if (st.getID() == 5100001L) {
                summer = st;
            }
        }
        // If the active season type is missing, summer is still null here and the call fails the
        // test.
        assertEquals("P5A-SUMMER", summer.getCode());
        assertEquals("Summer only", summer.getDescription());
        assertTrue(summer.isActive());
    }
}
