/*
 * Tests how the contract manager stores the plants of route service contracts, category 4. The
 * test builds a contract in memory, adds it, updates it with another plant list, and checks the
 * PLANTSPERRSCONTRACT rows after each step. A second contract of category 0 shows that other
 * categories store no plants. Everything runs in one nested server session.
 */
package obvatia.bl.contract;

import static obvatia.bl.contract.ContractBrandTest.count;
import static obvatia.bl.contract.ContractBrandTest.value;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contracts of category 4 (route service): the plants the contract applies to are stored with
 * the contract when it is made and replaced when it is updated; other categories keep none. Through
 * the contract manager in a server session. Codes C4RS*.
 */
public class PlantsPerRSContractTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds an unsaved contract with fixed type, price index, status and dates. Only the code,
     * the category and the plant list differ between calls.
     */
    private static Contract contract(String code, int category, Plant... plants) {
        Contract contract = new Contract();
        contract.setCode(code);
        contract.setDescription("Route service contract");
        contract.setContractType(new ContractType(1L));
        contract.setAgreedPriceIndex(new PriceIndex(1L));
        contract.setStatus(new Status(1L));
        contract.setStartDate(Date.valueOf("2026-01-01"));
        contract.setEndDate(Date.valueOf("2027-12-31"));
        contract.setTerminationDate(ABSUtil.getABSMaxDate());
        contract.setCategory(category);
        // The plant list may hold duplicates. The first test passes plant 1 twice.
        contract.setPlantsPerRSContractList(new ArrayList<Plant>(Arrays.asList(plants)));
        return contract;
    }

    /**
     * Returns the number of plant rows and the sum of their plant ids, joined by ":". For plants 1
     * and 4303101 this gives "2:4303102". coalesce makes the sum 0 when there are no rows.
     */
    private static String plants(long contractID) throws Exception {
        return count("select count(*) from PLANTSPERRSCONTRACT where CONTRACT_ID = " + contractID) + ":"
                + count("select coalesce(sum(PLANT_ID), 0) from PLANTSPERRSCONTRACT where CONTRACT_ID = " + contractID);
    }

    @Test
    public void routeServiceContractKeepsItsPlants() throws Exception {
        // Plant 1 appears twice, but only two rows are expected: 1 + 4303101 = 4303102.
        Contract contract = contract("C4RS1", 4, new Plant(1L), new Plant(4303101L), new Plant(1L));
        mgr.addContractAndBothPricelists(contract);
        // each plant once
        assertEquals("2:4303102", plants(contract.getID()));

        // Before the update, the contract object gets the TIMESTAMP that the add wrote to its row.
        contract.setTimestamp((Timestamp) value("select TIMESTAMP from CONTRACT where CONTRACT_ID = " + contract.getID()));
        // The new list replaces the stored plants, so only plant 4303101 remains: "1:4303101".
        contract.setPlantsPerRSContractList(new ArrayList<Plant>(Arrays.asList(new Plant(4303101L))));
        mgr.updateContractAndBothPricelists(contract);
        assertEquals("1:4303101", plants(contract.getID()));

        // Category 0 with a plant still stores no rows, so the result is "0:0".
        Contract other = contract("C4RS2", 0, new Plant(1L));
        mgr.addContractAndBothPricelists(other);
        assertEquals("0:0", plants(other.getID()));
    }
}
