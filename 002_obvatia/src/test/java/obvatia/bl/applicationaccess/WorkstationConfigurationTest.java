/*
 * Checks the configuration of a whole workstation through a configuration manager obtained by a
 * client login, not a server session. The class setup seeds a plant, a business unit, a dialog and
 * a predefined report of that dialog. The main test first adds two serial devices and then a
 * workstation with one COM port per device and a form print configuration. It adds a printer to
 * the stored station, then reloads, changes and finally deletes it. Each child carries a dbFlag
 * (I, U or D) that tells updateWorkstation what to do with it. A second test counts today's scans
 * per customer.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: a workstation is configured through the configuration manager as a client reaches it
 * (remote bridge, logged-in session): with its COM ports (serial devices), printers and form
 * print settings, which are changed with it, and removed; a sorting system on a COM port makes
 * it a paternoster workstation of its plant.
 */
public class WorkstationConfigurationTest {

    /**
     * The four ids share one value but live in different tables, so they do not collide.
     */
    private static final long PLANT = 8100020L;
    private static final long BU = 8100020L;
    private static final long DIALOG = 8100020L;
    private static final long REPORT = 8100020L;

    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The manager comes from another test's login helper and so acts as a logged-in client
        // would.
        mgr = UniqueIdRangesConfigurationTest.login();
        // One connection serves all the seed inserts and is closed when the block ends.
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'CFG81P', 'Config plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CFG81W', 'Config unit W', ?)", BU, PLANT);
            TestServer.update(con, "insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE) values (?, 'CFG81DLG', 'Config dialog', 'Y')", DIALOG);
            TestServer.update(con, "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME) values (?, ?, 'cfg81.rpt')", REPORT, DIALOG);
        }
    }

    @Test
    public void workstationIsStoredWithItsPortsPrintersAndFormsChangedAndRemoved() throws Exception {
        // Only this device has type SORTING; plugged into a port, it is what makes the station
        // count as a paternoster station.
        SerialDevice sorter = device("PNTechnico", "SORTING");
        // The id returned by the add is stored on the object, because the port and the later loop
        // compare devices by id.
        sorter.setID(mgr.addSerialDevice(sorter));
        SerialDevice scale = device("CFG81Scale", "SCALE");
        scale.setID(mgr.addSerialDevice(scale));
        SerialDevice read = (SerialDevice) mgr.getSerialDevice(scale.getID());
        // Reads the scale back by id and checks its brand, type and baud rate as stored.
        assertEquals("CFG81Scale|SCALE|9600", read.getBrandtype() + "|" + read.getDevicetype() + "|" + read.getBaudrate());

        Workstation ws = new Workstation();
        ws.setCode("CFG81-CONF");
        ws.setDescription("Config folding line");
        ws.setPlant(new Plant(PLANT));
        ws.setBusinessUnit(new BusinessUnit(BU));
        ws.getComportConfigurations().add(port(1, sorter));
        ws.getComportConfigurations().add(port(2, scale));
        FormPrintConfiguration form = new FormPrintConfiguration();
        form.setDbFlag('I');
        form.setPredefinedReportSettings(new PredefinedReport(REPORT));
        form.setNumberOfCopies(2);
        ws.getFormPrintConfigurations().add(form);
        long id = mgr.addWorkstation(ws);
        // printers are added to the stored workstation (a printer row names its workstation itself)
        ws = (Workstation) mgr.getWorkstation(id);
        PrinterPerWorkstation printer = new PrinterPerWorkstation();
        printer.setDbFlag('I');
        // The printer names its workstation by the new id, which exists only after addWorkstation
        // has returned it.
        printer.setWorkstation(new Workstation(id));
        printer.setPrinterName("CFG81-LASER");
        ws.getPrinterPerWorkstation().add(printer);
        mgr.updateWorkstation(ws);

        Workstation loaded = (Workstation) mgr.getWorkstation(id);
        // Trace: the description is unchanged, there are two ports, one printer and one form
        // configuration, which gives Config folding line|2|1|1.
        assertEquals("Config folding line|2|1|1", loaded.getDescription() + "|" + loaded.getComportConfigurations().size() + "|"
                + loaded.getPrinterPerWorkstation().size() + "|" + loaded.getFormPrintConfigurations().size());
        // The form is looked up by dialog code: REPORT belongs to dialog CFG81DLG, so its two
        // copies are found.
        assertEquals(2, mgr.getFormPrintConfigurationForWorkStation(id, "CFG81DLG").getNumberOfCopies());
        // No form configuration belongs to dialog CFG81NODLG, so the lookup gives null rather than
        // throwing.
        assertNull(mgr.getFormPrintConfigurationForWorkStation(id, "CFG81NODLG"));
        assertEquals("the sorting system makes it the plant's only paternoster station", 1, mgr.getNoOfWorkstationsWithPaterNoster(PLANT));

        // the sorting system is unplugged, the printer renamed
        for (Object o : loaded.getComportConfigurations()) {
            ComportConfiguration cc = (ComportConfiguration) o;
            // Only the port holding the sorter is marked D; the scale's port keeps its flag.
            if (cc.getSerialDevice().getID() == sorter.getID()) {
                cc.setDbFlag('D');
            }
        }
        PrinterPerWorkstation loadedPrinter = (PrinterPerWorkstation) loaded.getPrinterPerWorkstation().get(0);
        // Marked U so that the update renames the printer row instead of inserting a new one.
        loadedPrinter.setDbFlag('U');
        loadedPrinter.setPrinterName("CFG81-LABEL");
        loaded.setDescription("Config packing line");
        mgr.updateWorkstation(loaded);
        // With the sorter's port deleted, the plant has no paternoster station left.
        assertEquals(0, mgr.getNoOfWorkstationsWithPaterNoster(PLANT));
        ArrayList<?> printers = mgr.getAllPrinterPerWorkstation(id);
        assertEquals("CFG81-LABEL", ((PrinterPerWorkstation) printers.get(0)).getPrinterName());
        assertEquals("Config packing line", ((Workstation) mgr.getWorkstation(id)).getDescription());

        // After the delete, fetching the station by id must throw ServerArchipelException.
        mgr.deleteWorkstation(id);
        try {
            mgr.getWorkstation(id);
            fail("deleted workstation still found");
        } catch (ServerArchipelException expected) {
            // gone
        }
    }

    @Test
    public void dayTotalCountsTodaysScansOfTheCustomerOrOfAllWithZero() throws Exception {
        int type = 8100029;
        try (Connection con = TestServer.connection()) {
            String scan = "insert into SCAN (SCAN_ID, TRANSACTIONTYPE_ID, CUSTOMER_LINK_ID, SCANTIMESTAMP) values (?, ?, ?, ?)";
            // Two scans are made now for customers 8100021 and 8100022, and a third for 8100021 is
            // dated 2020, so it falls outside today.
            TestServer.update(con, scan, 8100021L, type, 8100021L, new java.sql.Timestamp(System.currentTimeMillis()));
            TestServer.update(con, scan, 8100022L, type, 8100022L, new java.sql.Timestamp(System.currentTimeMillis()));
            TestServer.update(con, scan, 8100023L, type, 8100021L, java.sql.Timestamp.valueOf("2020-01-01 10:00:00"));
        }
        // Customer 8100021 has two scans of the type, but only one is from today.
        assertEquals("today's scan of the customer", 1, mgr.getDayTotalPerCustomer(8100021L, type));
        // Customer 0 counts every customer's scans of today: 8100021 and 8100022 give 2.
        assertEquals("today's scans of all customers", 2, mgr.getDayTotalPerCustomer(0, type));
    }

    /**
     * Builds an unsaved device at 9600 baud, parity N, 8 data bits and 1 stop bit; the name is the
     * brand followed by device.
     */
    private static SerialDevice device(String brand, String type) {
        SerialDevice sd = new SerialDevice();
        sd.setBrandtype(brand);
        sd.setName(brand + " device");
        sd.setDevicetype(type);
        sd.setBaudrate(9600);
        sd.setParity("N");
        sd.setDatabits(8);
        sd.setStopbits(1);
        return sd;
    }

    private static ComportConfiguration port(int nr, SerialDevice device) {
        ComportConfiguration cc = new ComportConfiguration();
        cc.setDbFlag('I');
        cc.setComport(nr);
        cc.setSerialDevice(device);
        return cc;
    }
}
