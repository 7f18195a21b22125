/*
 * Checks that storing a plant's product links writes the current session's user and a fresh time
 * over the stored row, whatever the link object carries. One nested session on the server session
 * spans the class; the DAO bean is fetched once inside it and kept in a static field for the test.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The products linked to a plant, stored again as the plant product screen does (ids 4557xxx).
 */
public class PlantProductStoreTest {

    /**
     * Set in startServer, only after the nested session is open.
     */
    private static IPDPlantProduct pd;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        pd = Main.getBean(IPDPlantProduct.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void aStoredLinkTakesTheStoringUserAndTime() throws Exception {
        // The existing row holds another user and an old time, so the assertions can only pass if
        // storeAll writes new values.
        TestServer.update("insert into PLANTPRODUCT (PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (4557101, 4557111, 4557199, TIMESTAMP '2001-01-01 00:00:00')");
        PlantProduct link = new PlantProduct(4557111L);
        link.setPlant(new Plant(4557101L));
        link.setProduct(new Product(4557111L));
        link.setSystemUserID(4557199L);
        // The object carries the same stale user and time as the row, so values passed through
        // unchanged would fail both assertions.
        link.setTimestamp(Timestamp.valueOf("2001-01-01 00:00:00"));
        link.setDbFlag('U');
        ArrayList<PlantProduct> links = new ArrayList<>();
        links.add(link);
        // Read before the transaction as the expected value: the session's own user, not the
        // 4557199 set on the link.
        long user = AppServer.getCurrentSession().getSysUserProfile().getID();
        TestServer.inTransaction(() -> {
            pd.storeAll(4557101L, links);
            return null;
        });
        assertEquals(user, TestServer.number("select SYSTEMUSER_ID from PLANTPRODUCT where PLANT_ID = 4557101 and PRODUCT_ID = 4557111"));
        // Later than the seeded time shows the stored time was replaced, not copied from the
        // object.
        assertTrue(((Timestamp) TestServer.query("select TIMESTAMP from PLANTPRODUCT where PLANT_ID = 4557101 and PRODUCT_ID = 4557111"))
                .after(Timestamp.valueOf("2001-01-01 00:00:00")));
    }
}
