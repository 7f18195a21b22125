/*
 * Checks plant manager lists for the customer screen and the upkeep of a plant company. Setup
 * seeds three plants, each with a business unit, service team and plant department that reuse the
 * plant's id. A customer is seeded whose default unit is the first plant's unit, plus one activity
 * row that the second plant's unit processes; the third plant is unrelated. Only after seeding is
 * the nested server session opened and the manager fetched. Team and department results are
 * compared as strings, and company tests check the stored address with a direct query.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: through the plant manager (server session) the customer screen is offered the service
 * teams and plant departments of the plant of the customer's default business unit and of the
 * plants processing for the customer; a company of a plant is added with its address and listed with the plant, changed and
 * made inactive. Ids 8900700...
 */
public class ServiceTeamsAndPlantCompaniesTest {

    /**
     * The customer and plant A share one number but live in different tables; because each unit
     * reuses its plant's id, PLANT_A also serves as the id of the default business unit.
     */
    private static final long CUSTOMER = 8900701L;
    private static final long PLANT_A = 8900701L;
    private static final long PLANT_B = 8900702L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // n is the plant's offset, so plant 8900702 gives n = "2" and codes PC89T2, PC89TU2,
        // PC89TEAM2, sort address S2 and PC89DEP2.
        for (long plant = PLANT_A; plant <= 8900703L; plant++) {
            String n = String.valueOf(plant - 8900700L);
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (?, ?, 'Team plant')", plant, "PC89T" + n);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Team unit', ?)", plant, "PC89TU" + n, plant);
            TestServer.update("insert into SERVICETEAM (SERVICETEAM_ID, CODE, DESCRIPTION, SORTADDRESS, PLANT_ID) values (?, ?, 'Team', ?, ?)",
                    plant, "PC89TEAM" + n, "S" + n, plant);
            TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION) values (?, ?, ?, 'Team department')",
                    plant, plant, "PC89DEP" + n);
        }
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (8900701, 'P89')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, 8900701, 'Team customer', ?)", CUSTOMER, PLANT_A);
        // plant B processes an activity of the customer; plant 3 does nothing for it
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID) values (?, 1, ?, ?)",
                CUSTOMER, PLANT_A, PLANT_B);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Renders each team as code@plantCode/sortAddress and sorts the strings naturally (a null
     * comparator), so the assertion does not depend on the order the manager returns.
     */
    private static String teams(List<?> teams) {
        List<String> codes = new ArrayList<String>();
        for (Object o : teams) {
            ServiceTeam team = (ServiceTeam) o;
            codes.add(team.getCode() + "@" + team.getPlant().getCode() + "/" + team.getSortAddress());
        }
        codes.sort(null);
        return String.join(",", codes);
    }

    @Test
    public void serviceTeamsOfTheDefaultUnitsPlantAndOfThePlantsProcessingForTheCustomer() throws Exception {
        assertEquals("PC89TEAM1@PC89T1/S1,PC89TEAM2@PC89T2/S2", teams(mgr.getAllServiceTeamsForCustomersBU(CUSTOMER, PLANT_A)));
        // With customer id 0, no processing units can be found, so only the default unit's plant
        // contributes a team.
        assertEquals("a new customer: the default unit's plant only", "PC89TEAM1@PC89T1/S1", teams(mgr.getAllServiceTeamsForCustomersBU(0L, PLANT_A)));
    }

    @Test
    public void plantDepartmentsOfTheDefaultUnitsPlantAndOfThePlantsProcessingForTheCustomer() throws Exception {
        List<String> codes = new ArrayList<String>();
        for (Object o : mgr.getAllPlantDepForCustomersDefOrProcBU(CUSTOMER)) {
            codes.add(((PlantDepartment) o).getCode());
        }
        // These codes are not sorted, so this assertion also fixes the order in which the manager
        // returns departments.
        assertEquals("[PC89DEP1, PC89DEP2]", codes.toString());
    }

    @Test
    public void companyOfAPlantIsAddedWithItsAddressChangedAndMadeInactive() throws Exception {
        PlantCompany company = new PlantCompany();
        company.setPlant(new Plant(PLANT_A));
        company.setCode("PC89CO");
        company.setName("Team company");
        company.setVatNumber("NL001");
        company.setCountry(new Country(8900701L));
        company.setActive(true);
        Address address = new Address();
        address.setStreet("Linen street");
        address.setHouseNr(12L);
        address.setHouseNrExt("A");
        address.setZipCode("3511 AA");
        address.setCity("Utrecht");
        company.setAddress(address);
        long id = mgr.genericCreate(company);
        // Joins the address row to the company row by the stored address id, proving the address
        // was written and linked when the company was created.
        assertEquals("the address is stored before the company that points to it", "Utrecht",
                TestServer.query("select a.CITY from ADDRESS a, PLANTCOMPANY c where a.ADDRESS_ID = c.ADDRESS_ID and c.PLANTCOMPANY_ID = ?", id));

        ArrayList<?> companies = mgr.getAllPlantCompanys(PLANT_A);
        assertEquals(1, companies.size());
        PlantCompany listed = (PlantCompany) companies.get(0);
        // Code, VAT number and active flag are checked as one string, so a mismatch shows all
        // three.
        assertEquals("PC89CO|NL001|true", listed.getCode() + "|" + listed.getVatNumber() + "|" + listed.isActive());

        PlantCompany loaded = mgr.genericLoad(id, PlantCompany.class);
        loaded.setActive(false);
        loaded.setVatNumber("NL002");
        mgr.genericUpdate(loaded);
        listed = (PlantCompany) mgr.getAllPlantCompanys(PLANT_A).get(0);
        assertFalse(listed.isActive());
        assertEquals("NL002", listed.getVatNumber());
        // a company changed as listed stays with its plant
        listed.setVatNumber("NL003");
        mgr.genericUpdate(listed);
        assertEquals("NL003", ((PlantCompany) mgr.getAllPlantCompanys(PLANT_A).get(0)).getVatNumber());
        assertEquals(0, mgr.getAllPlantCompanys(PLANT_B).size());
    }
}
