package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An item received from a dismounting order is brought back to stock
 * (ScanProcesses.fillUniqueItemForDismounting, in a session of business unit 1): status and stay in
 * stock, the old stay kept as the previous one. Ids 59760xx.
 */
public class DismountingOrderReceiveTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void itemAtTheCustomerComesBackInTheStockStay() throws Exception {
        UniqueItemPool item = new UniqueItemPool(5976001L);
        item.setStay(new Stay(1452L)); // at customer
        TestServer.inTransaction(() -> {
            Main.getBean(ScanProcedures.class).fillUniqueItemForDismounting(item, new WorkOrder(5976001L), false);
            return null;
        });
        assertEquals(1451L, item.getStay().getID()); // in stock
        assertEquals(1452L, item.getPrevStay().getID());
    }
}
