package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Employee;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: "send incidental inventory" through the delivery manager, in a logged-in session (plant
 * 6400000): the count list of each customer of the number range goes as an e-mail document to the
 * mail receiver, and with "export to folder" also as a file. Ids 91003xx.
 */
public class SendIncidentalInventoryTest {

    private static final long ID = 9100301;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The logged-in session supplies plant 6400000, whose settings the export reads.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, EMAIL) values (?, ?, 'Inventory clerk', 'clerk@example.com')", ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'IIS')", ID);
        // the codes and descriptions sort the other way round
        article(ID, "IIA", "Zz sheet");
        article(ID + 1, "IIB", "Aa towel");
        article(ID + 2, "IIC", "Old coat");
        // customers 9100301 and 9100302 in the range, 9100303 after it; the coat left the list in 2025
        for (long c = ID; c <= ID + 2; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Inventory customer', ?)", c, c, c);
        }
        // The arguments are id, customer, product and end date. Customer 9100301 lists all three
        // articles, with the coat ended in 2025, while 9100302 and 9100303 list only IIA.
        list(ID, ID, ID, null);
        list(ID + 1, ID, ID + 1, null);
        list(ID + 2, ID, ID + 2, "2025-01-01");
        list(ID + 3, ID + 1, ID, null);
        list(ID + 4, ID + 2, ID, null);
    }

    /** The queued e-mails of the test are not left for the plant's mail process. */
    @AfterClass
    public static void removeMails() throws Exception {
        // The same cleanup runs before each send, so the test rows never outlive the class.
        TestServer.update("delete from EMAILDOCUMENT where SOURCE = 'SendIncidentalInventory' and CUSTOMER_LINK_ID between ? and ?", ID, ID + 2);
    }

    private static void article(long id, String code, String description) throws Exception {
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, ?)", id, code, description);
    }

    private static void list(long id, long customer, long product, String inactive) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, "
                + "DATEINACTIVE) values (?, ?, ?, ?, DATE '2020-01-01', ?)", id, customer, product, ID, inactive == null ? null : java.sql.Date.valueOf(inactive));
    }

    private static String body(long customer) throws Exception {
        Object body = TestServer.query("select cast(BODY as varchar) from EMAILDOCUMENT where SOURCE = 'SendIncidentalInventory' and CUSTOMER_LINK_ID = ? "
                + "and TOADDRESS = 'clerk@example.com'", customer);
        // A null body means no e-mail was queued for the customer.
        return body == null ? null : body.toString();
    }

    private static void send(int sortOrder, boolean exportToFolder) throws Exception {
        // Each send starts without e-mails of these customers, so body() finds only the mail of
        // this send, whatever order the tests run in.
        TestServer.update("delete from EMAILDOCUMENT where SOURCE = 'SendIncidentalInventory' and CUSTOMER_LINK_ID between ? and ?", ID, ID + 2);
        // The range 9100301 to 9100302 is inclusive, which leaves customer 9100303 just after it.
        mgr.processSendIncidentalInventory(ID, ID + 1, new Employee(ID), sortOrder, exportToFolder);
    }

    /**
     * The job: each customer of the range gets its running articles by product code, with the
     * quantity left to fill in; customers after the range get nothing.
     */
    @Test
    public void listsOfTheRangeAreMailedByProductCode() throws Exception {
        send(1, false);
        // Each line reads code, empty quantity, description and size code, separated by ";" and
        // ended with CRLF. The coat IIC is missing because its list line ended in 2025.
        assertEquals("IIA;;Zz sheet;IIS\r\nIIB;;Aa towel;IIS\r\n", body(ID));
        assertEquals("IIA;;Zz sheet;IIS\r\n", body(ID + 1));
        assertEquals(null, body(ID + 2));
    }

    /** Sort order 2 lists the articles by description. */
    @Test
    public void sortOrderTwoListsByDescription() throws Exception {
        send(2, false);
        // By description, "Aa towel" comes before "Zz sheet", the reverse of the code order.
        assertEquals("IIB;;Aa towel;IIS\r\nIIA;;Zz sheet;IIS\r\n", body(ID));
    }

    /** With "export to folder" each list is also written to the plant's incidental inventory folder. */
    @Test
    public void exportToFolderWritesAFilePerCustomer() throws Exception {
        File dir = Files.createTempDirectory("incidental").toFile();
        ExportDeliveryNoteToCSVTest.plantSetting("EXPDIRINCIDENTALINVENTORY", dir.getAbsolutePath(), "S");
        send(1, true);
        // The file of customer 9100301 must match its mail body exactly when read as UTF-8.
        assertEquals(body(ID), new String(Files.readAllBytes(new File(dir, "IncidentalInventory_" + ID + ".csv").toPath()), StandardCharsets.UTF_8));
        // The temporary folder starts empty, so exactly two files means one per customer in the
        // range.
        assertEquals(2, dir.list().length);
    }
}
