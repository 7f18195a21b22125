/*
 * Checks the workstation lookup used when a web or mobile user logs in with a station code. The
 * class setup seeds one plant, one business unit in that plant and one active workstation in that
 * unit. It then opens a nested session on the server session and fetches the access service that
 * both tests share. Each test runs the lookup inside TestServer.inTransaction: a known code must
 * return the station with its unit and plant, and an unknown code must fail with the message of
 * InvalidWebServiceWorkstationException.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 web/mobile user login on a station number: the workstation is found by code (case ignored)
 * and comes with the plant of its business unit; an unknown station is refused as an invalid
 * web-service workstation. Ids 9890300...
 */
public class WebMobileWorkstationLoginTest {

    /**
     * Set once in startServer and shared by both tests, so it is only usable after the nested
     * session has been opened.
     */
    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A merge keyed on the id inserts the row or overwrites it, so running the class again on
        // the same database does not hit a duplicate key.
        TestServer.update("merge into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PLANT_ID) "
                + "values (9890303, 'PLTMOBP', 'Mobile plant', 1, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("merge into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (BUSINESSUNIT_ID) "
                + "values (9890302, 'PLTMOBBU', 'Mobile unit', 9890303, 1, CURRENT_TIMESTAMP)");
        TestServer.update("merge into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (WORKSTATION_ID) values (9890301, 'PLTMOB1', 'Plt mobile station', 9890302, 9890303, 'Y', 1, CURRENT_TIMESTAMP)");
        // The nested session is opened before the service bean is fetched, and endSession closes
        // it after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void stationIsFoundWithThePlantOfItsBusinessUnit() throws Exception {
        // The code is passed in lower case while the row holds PLTMOB1, so finding id 9890301
        // shows that the lookup ignores case.
        Workstation ws = TestServer.inTransaction(() -> service.getWorkstationForLoginWebMobileUser("pltmob1"));
        assertEquals(9890301L, ws.getID());
        assertEquals(9890302L, ws.getBusinessUnit().getID());
        // The plant is reached through the business unit, not through the station's own PLANT_ID,
        // and must be plant 9890303.
        Plant plant = ws.getBusinessUnit().getPlant();
        assertEquals("PLTMOBP", plant.getCode());
        assertEquals("Mobile plant", plant.getName());
    }

    @Test
    public void unknownStationIsRefused() throws Exception {
        try {
            // PLTMOB-NONE is never seeded, so the call must throw; reaching fail means an unknown
            // station was accepted.
            TestServer.inTransaction(() -> service.getWorkstationForLoginWebMobileUser("PLTMOB-NONE"));
            fail("unknown station accepted");
        } catch (ServerArchipelException e) {
            // the transaction hands the refusal on wrapped
            assertEquals(new InvalidWebServiceWorkstationException().getMessage(), e.getMessage());
        }
    }
}
