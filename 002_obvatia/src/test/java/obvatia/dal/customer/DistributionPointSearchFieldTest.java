/*
 * Logs in through ExportDeliveryNoteToCSVTest.login to get the delivery manager. It inserts one
 * customer, one department and three active points, then checks that the search field, given a
 * customer condition and a description condition, returns the two "Room" points in ascending id
 * order.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.util.SelectionCriteria;

import org.junit.Test;

/**
 * The distribution point search field through the delivery manager of the remote bridge: it lists
 * the active points that meet the criteria it is given.
 */
public class DistributionPointSearchFieldTest {

    @Test
    public void listsThePointsThatMeetTheCriteria() throws Exception {
        IDeliveryMgr delivery = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9430011, 9430011, 'Point search')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9430011, 9430011, 1, 'Search ward', 'Y')");
        // Points 9430011 and 9430012 are described "Room 9430011" and "Room 9430012" and 9430013
        // "Corridor"; their point numbers run 1 to 3.
        for (long id = 9430011; id <= 9430013; id++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9430011, ?, ?, 'Y')",
                    id, id - 9430010, id == 9430013 ? "Corridor" : "Room " + id);
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("customer", 9430011L);
        // The description condition, with the codes 8 and 9 passed as given, must keep both "Room"
        // points and drop "Corridor" for the size check below to hold.
        sc.addCondition("description", 8, "Room", 9);
        List<DistributionPoint> points = delivery.getCollectionForDistributionPointSearchField(sc);
        assertEquals(2, points.size());
        // The expected order is ascending id, which is also the order of point numbers 1 and 2.
        assertEquals(9430011, points.get(0).getID());
        assertEquals(9430012, points.get(1).getID());
    }
}
