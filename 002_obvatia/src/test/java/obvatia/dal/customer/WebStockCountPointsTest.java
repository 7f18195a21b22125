/*
 * Builds a customer whose count schedule has day 3 and two points in one department, each with a
 * product list line and a link to the schedule. Point 9430022 gets an inactive date of 2031-03-01,
 * the other none. The test then asks the stock counting manager, obtained through
 * ExportDeliveryNoteToCSVTest.login, for the points on 2031-04-02 and expects only 9430021.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IStockCountingMgr;
import obvatia.util.ABSUtil;

import org.junit.Test;

/**
 * The web stock count through the stock counting manager of the remote bridge: a point of the
 * schedule that is inactive on the count date is not listed for counting.
 */
public class WebStockCountPointsTest {

    @Test
    public void listsThePointsActiveOnTheCountDate() throws Exception {
        IStockCountingMgr mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (9430021, 9430021, 'Count date', 9430021, 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9430021, 'WSC943')");
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (9430021, 9430021, 'WEB')");
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (9430021, 9430021, 3)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9430021, 9430021, 1, 'Ward')");
        // Both points share product 9430021; each reuses its own id as point number, product list
        // line id and schedule link id.
        for (long id = 9430021; id <= 9430022; id++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DATEINACTIVE) "
                    + "values (?, 9430021, ?, 'Cupboard', 'Y', ?)", id, id, id == 9430022 ? Date.valueOf("2031-03-01") : null);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, ?, 9430021)", id, id);
            TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, 9430021, ?)", id, id);
        }
        // The count date is converted with ABSUtil.fromDateToLong before it is passed; -1, 1 and 1
        // are passed as given.
        ArrayList<DepartmentStockForWeb> points = mgr.generateInternetOrdersAndGetDepartments(9430021, 9430021,
                ABSUtil.fromDateToLong(Date.valueOf("2031-04-02")), -1, 1, 1);
        assertEquals(1, points.size());
        assertEquals(9430021, points.get(0).getDistributionPointID());
    }
}
