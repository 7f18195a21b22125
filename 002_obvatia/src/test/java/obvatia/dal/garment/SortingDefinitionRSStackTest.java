/*
 * Tests updateSortingDefinitionsStack of both sorting-definition beans. Each test inserts
 * definitions of its own plant, one with STACKCHANGE 'Y', and passes a definition built in memory
 * as a client would hold it. It then reads the flags back with SQL. The nested server session
 * opened once in setup is ended after all tests, and every update runs in a transaction.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.SortingDefinition;
import obvatia.bl.garment.SortingDefinitionRS;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stack-change flag of the sort definitions of a plant, moved by PDSortingDefinitionRS and
 * PDSortingDefinition in the server session and a transaction; one definition of a plant holds it.
 * Plants 4530201...
 */
public class SortingDefinitionRSStackTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only id, plant, priority and flag vary. The customer is null, the sort field is 1 and
     * descending is 'N' for every row.
     */
    private static void definition(long id, long plant, int priority, String stackChange) throws Exception {
        TestServer.update("insert into SORTINGDEFINITIONRS (SORTINGDEFINITIONRS_ID, CUSTOMER_ID, PLANT_ID, PRIORITY, SORTFIELD, STACKCHANGE, SORTDESCENDING, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, null, ?, ?, 1, ?, 'N', 1, CURRENT_TIMESTAMP)", id, plant, priority, stackChange);
    }

    /** The definition as a client holds it after reading the plant's definitions. */
    private static SortingDefinitionRS held(long id, long plant, boolean stackChange) {
        // Only id, plant and flag are set. The flag is the value the client read before the
        // update, not the wanted result.
        SortingDefinitionRS definition = new SortingDefinitionRS(id);
        definition.setPlant(new Plant(plant));
        definition.setStackChange(stackChange);
        return definition;
    }

    private static void updateStack(SortingDefinitionRS definition) throws Exception {
        TestServer.inTransaction(() -> {
            Main.getBean(IPDSortingDefinitionRS.class).updateSortingDefinitionsStack(definition);
            return null;
        });
    }

    /**
     * Returns the raw first column, compared against the strings "Y" and "N".
     */
    private static Object stackChange(long id) throws Exception {
        return TestServer.query("select STACKCHANGE from SORTINGDEFINITIONRS where SORTINGDEFINITIONRS_ID = ?", id);
    }

    @Test
    public void theFlagMovesToTheGivenDefinition() throws Exception {
        definition(4530211L, 4530201L, 1, "Y");
        definition(4530212L, 4530201L, 2, "N");
        // The client's copy still says false, yet the flag is expected to leave 4530211 and end on
        // 4530212.
        updateStack(held(4530212L, 4530201L, false));
        assertEquals("N", stackChange(4530211L));
        assertEquals("Y", stackChange(4530212L));
    }

    @Test
    public void theDefinitionHoldingTheFlagKeepsIt() throws Exception {
        definition(4530221L, 4530202L, 1, "Y");
        definition(4530222L, 4530202L, 2, "N");
        // Passing the definition that already holds the flag is expected to leave both rows as
        // they were.
        updateStack(held(4530221L, 4530202L, true));
        assertEquals("Y", stackChange(4530221L));
        assertEquals("N", stackChange(4530222L));
    }

    @Test
    public void theSortDefinitionHoldingTheFlagKeepsIt() throws Exception {
        // Same columns as SORTINGDEFINITIONRS, with plant 4530203 fixed; only the holder's flag is
        // checked afterwards.
        String insert = "insert into SORTINGDEFINITION (SORTINGDEFINITION_ID, CUSTOMER_ID, PLANT_ID, PRIORITY, SORTFIELD, STACKCHANGE, SORTDESCENDING, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, null, 4530203, ?, 1, ?, 'N', 1, CURRENT_TIMESTAMP)";
        TestServer.update(insert, 4530231L, 1, "Y");
        TestServer.update(insert, 4530232L, 2, "N");
        SortingDefinition definition = new SortingDefinition(4530231L);
        definition.setPlant(new Plant(4530203L));
        definition.setStackChange(true);
        TestServer.inTransaction(() -> {
            Main.getBean(IPDSortingDefinition.class).updateSortingDefinitionsStack(definition);
            return null;
        });
        assertEquals("Y", TestServer.query("select STACKCHANGE from SORTINGDEFINITION where SORTINGDEFINITION_ID = ?", 4530231L));
    }
}
