/*
 * Seeds two season types, two seasons of type 92701 with their weeks, a customer and one product
 * list line that ties that customer's product 92701 to season type 92701, then reads them back
 * through the contract manager. The rows are inserted once in startServer inside a nested session,
 * which the single test relies on and which endSession closes after it. The test covers three
 * reads: the seasons of a type with their weeks, the seasons of a customer's seasonal product, and
 * whether a product list line uses a season type.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Season;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20/G19: the seasons of a season type and of a customer's seasonal product through the contract
 * manager; customer 92701, season types and seasons 927xx of its own.
 */
public class SeasonTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened on the server session before any insert and stays open for
        // the whole class until endSession ends it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Try-with-resources closes the statement and the connection after the inserts, also when
        // one of them throws.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into SEASONTYPE (SEASONTYPE_ID) values (92701)");
            // Type 92702 gets no seasons and no product list line, so it is the negative case for
            // existsPLPCForSeasonType.
            st.executeUpdate("insert into SEASONTYPE (SEASONTYPE_ID) values (92702)");
            st.executeUpdate("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE) values (92701, 92701, 'CUSSUMMER')");
            st.executeUpdate("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE) values (92702, 92701, 'CUSWINTER')");
            // Summer gets weeks 25 and 26 and winter only week 1; the test expects summer's weeks
            // in this order, printed as "[25, 26]".
            st.executeUpdate("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (92701, 25)");
            st.executeUpdate("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (92701, 26)");
            st.executeUpdate("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (92702, 1)");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (92701, 927010, 'Season customer')");
            // One id, 92701, is used for the line, customer, product and season type, so the
            // lookups below pass 92701 for each.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SEASONTYPE_ID) values (92701, 92701, 92701, 92701)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void seasonsOfTheTypeWithTheirWeeksAndOfTheCustomersProduct() throws Exception {
        IContractMgr mgr = Main.getBean(IContractMgr.class);
        ArrayList<?> seasons = mgr.getAllSeasonsForSeasonType(92701L);
        // Both seasons of type 92701 come back, and summer, the lower id, is expected first.
        assertEquals(2, seasons.size());
        Season summer = (Season) seasons.get(0);
        assertEquals("CUSSUMMER", summer.getCode());
        assertEquals("[25, 26]", summer.getAllWeeks().toString());
        assertEquals(92701L, summer.getSeasonType().getID());
        // the customer's product is seasonal with that type
        assertEquals(2, mgr.getSeasonsForProductSizeFM(92701L, 92701L, -1L, -1L).size());
        // Only the product differs from the call above; product 92799 has no line for the
        // customer, so no season is found.
        assertEquals(0, mgr.getSeasonsForProductSizeFM(92701L, 92799L, -1L, -1L).size());
        // a season type in use by a product list line
        assertTrue(mgr.existsPLPCForSeasonType(92701L));
        // Type 92702 is used by no product list line.
        assertFalse(mgr.existsPLPCForSeasonType(92702L));
    }
}
