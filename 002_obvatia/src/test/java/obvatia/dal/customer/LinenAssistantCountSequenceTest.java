/*
 * Builds the data a linen assistant upload needs: a customer, a department, a point, a count
 * schedule, a device on the plant of ExportDeliveryNoteToCSVTest, the device link, and three
 * products listed on the point with count sequences 1, 2 and 3. It then uploads the products in
 * the order third, first, second. The test expects the stored sequences to follow that upload
 * order. Products nest in a CPU, the CPU in a DeptU and the DeptU in an Upload, each tied by the
 * ids inserted here.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.webservice.LinenAssist.CPU;
import obvatia.bl.webservice.LinenAssist.DeptU;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.Upload;

import org.junit.Test;

/**
 * Counts of a linen assistant (version 5) through the delivery manager of the remote bridge: when
 * the user changed the order of the products, their count sequence follows the order of the upload.
 */
public class LinenAssistantCountSequenceTest {

    @Test
    public void countSequenceFollowsTheOrderOfTheUpload() throws Exception {
        IDeliveryMgr delivery = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (9430041, 9430041, 'Count order', 9430041, 1)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9430041, 9430041, 1, 'Ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9430041, 9430041, 1, 'Cupboard', 'Y')");
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (9430041, 9430041, 'SEQ943', 'Count order')");
        // The device code 'SEQ943PDA' must match both the STOCKCOUNTDEVICE row and the device
        // argument of linenAssistantTransferCounts.
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (9430041, 'SEQ943PDA', 'Order PDA', ?, 'Y')",
                ExportDeliveryNoteToCSVTest.PLANT);
        TestServer.update("insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, CODE) values (9430041, 9430041, 'SEQ943PDA')");
        for (long id = 9430041; id <= 9430043; id++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", id, "SEQ" + id);
            // For ids 9430041 to 9430043 the sequence is id - 9430040, so 1, 2 and 3 before the
            // upload.
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, ORDERINGMETHOD, COUNTSEQUENCE) values (?, 9430041, ?, 1, 1, 2, ?)", id, id, id - 9430040);
        }
        // the user moved the third product to the top
        CPU cp = new CPU();
        // Set to the id of the point, and below of the department, inserted above.
        cp.setcpID(9430041);
        cp.setPrds(new PrdU[] { product(9430043), product(9430041), product(9430042) });
        DeptU dept = new DeptU();
        dept.setDeptID(9430041);
        dept.setcps(new CPU[] { cp });
        Upload upload = new Upload();
        upload.setCustID(9430041);
        upload.setDayNr(1);
        upload.setRouteID(9430041);
        upload.setDepts(new DeptU[] { dept });
        // "G13P", "5", "N" and 5 are passed as given; the device code ties the upload to the count
        // schedule of the customer.
        delivery.linenAssistantTransferCounts("G13P", "SEQ943PDA", "5", "N", upload, 5);
        String sequence = "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        // Product 9430043, first in the upload, must go from 3 to 1; 9430041 goes from 1 to 2 and
        // 9430042 from 2 to 3.
        assertEquals(1, ((Number) TestServer.query(sequence, 9430043L)).intValue());
        assertEquals(2, ((Number) TestServer.query(sequence, 9430041L)).intValue());
        assertEquals(3, ((Number) TestServer.query(sequence, 9430042L)).intValue());
    }

    /**
     * Builds one uploaded product with the given id and the fixed values "4", "Y" and "Y" in its
     * other fields; only the id varies between the three.
     */
    private static PrdU product(long id) {
        PrdU product = new PrdU();
        product.setI(id);
        product.setQ("4");
        product.setO("Y");
        product.setH("Y");
        return product;
    }
}
