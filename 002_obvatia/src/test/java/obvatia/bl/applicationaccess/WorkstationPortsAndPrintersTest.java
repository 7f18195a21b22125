/*
 * Checks that each child item of a stored workstation can be handled on its own through the
 * configuration manager on a nested server session. The class setup seeds one workstation, a
 * dialog and a predefined report of that dialog. The tests add, change and delete a COM port with
 * its serial device, a form print configuration and a printer, one item at a time, each pointing
 * at the workstation by an id-only Workstation. Some results are checked with direct SQL, and
 * changing a deleted device or printer must throw.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: the configuration screens change one COM port, serial device, form print configuration or
 * printer of a stored workstation at a time through the configuration manager (server session):
 * each is added to that workstation, changed and deleted on its own. Ids 8900000...
 */
public class WorkstationPortsAndPrintersTest {

    private static final long WS = 8900001L;
    /**
     * One value serves as both the dialog id and the predefined report id.
     */
    private static final long REPORT = 8900001L;
    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'PC89-PORTS', 'Ports station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS);
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE) values (?, 'PC89DLG', 'Ports dialog', 'Y')", REPORT);
        // The report points at the dialog PC89DLG, which is how form configurations are found by
        // dialog code later.
        TestServer.update("insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME) values (?, ?, 'pc89.rpt')", REPORT, REPORT);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void comPortAndItsSerialDeviceAreAddedChangedAndDeleted() throws Exception {
        SerialDevice scale = new SerialDevice();
        scale.setBrandtype("PC89Scale");
        scale.setName("PC89 scale");
        scale.setDevicetype("PC89SCALE");
        scale.setBaudrate(9600);
        scale.setParity("N");
        // The device is stored before the port, because the port refers to it by the returned id.
        long scaleID = mgr.addSerialDevice(scale);

        ComportConfiguration port = new ComportConfiguration();
        port.setWorkstation(new Workstation(WS));
        port.setComport(3);
        // Objects built only from ids are enough to link the port to the station and the device.
        port.setSerialDevice(new SerialDevice(scaleID));
        long portID = mgr.addComportConfiguration(port);
        ComportConfiguration read = (ComportConfiguration) mgr.getComportConfiguration(portID);
        // The read port comes back with its device loaded, so the brand PC89Scale is visible and
        // not only the id.
        assertEquals("3|PC89Scale|" + WS, read.getComport() + "|" + read.getSerialDevice().getBrandtype() + "|" + read.getWorkstation().getID());

        read.setComport(4);
        mgr.updateComportConfiguration(read);
        // Direct SQL confirms that the row now holds port 4 and is still tied to WS.
        assertEquals(4, ((Number) TestServer.query("select COMPORT from COMPORTCONFIGURATION where COMPORTCONFIGURATION_ID = ? and WORKSTATION_ID = ?",
                portID, WS)).intValue());

        scale.setBaudrate(19200);
        mgr.updateSerialDevice(scale);
        SelectionCriteria byType = new SelectionCriteria();
        byType.addCondition("devicetype", 1, "PC89SCALE", 9);
        // Filtering by the seeded device type leaves only this scale, which must show the new baud
        // rate of 19200.
        ArrayList<?> scales = mgr.getAllSerialDevices(byType);
        assertEquals(1, scales.size());
        assertEquals(19200, ((SerialDevice) scales.get(0)).getBaudrate());

        // The port is deleted first, then the device it names.
        mgr.deleteComportConfiguration(portID);
        mgr.deleteSerialDevice(scaleID);
        assertNull(TestServer.query("select 1 from COMPORTCONFIGURATION where COMPORTCONFIGURATION_ID = ?", portID));
        assertEquals(0, mgr.getAllSerialDevices(byType).size());
        try {
            // The device row is gone, so changing it must throw ServerArchipelException.
            mgr.updateSerialDevice(scale);
            fail("a deleted serial device was changed");
        } catch (ServerArchipelException expected) {
            // no row to change
        }
    }

    @Test
    public void formPrintConfigurationStaysWithItsWorkstationWhenChangedOnItsOwn() throws Exception {
        FormPrintConfiguration form = new FormPrintConfiguration();
        form.setWorkstation(new Workstation(WS));
        form.setPredefinedReportSettings(new PredefinedReport(REPORT));
        form.setNumberOfCopies(1);
        // The form is added on its own, without a dbFlag, and takes its station from
        // setWorkstation.
        long id = mgr.addFormPrintConfiguration(form);
        assertEquals(1, mgr.getAllFormPrintConfigurations(WS).size());

        FormPrintConfiguration read = (FormPrintConfiguration) mgr.getFormPrintConfiguration(id);
        read.setNumberOfCopies(3);
        mgr.updateFormPrintConfiguration(read);
        // Found through dialog code PC89DLG: the report's row names that dialog, and the form now
        // has three copies.
        assertEquals("the dialog's configuration of the workstation", 3, mgr.getFormPrintConfigurationForWorkStation(WS, "PC89DLG").getNumberOfCopies());

        mgr.deleteFormPrintConfiguration(id);
        // Once deleted, the lookup by dialog gives null and the station has no form configurations
        // left.
        assertNull(mgr.getFormPrintConfigurationForWorkStation(WS, "PC89DLG"));
        assertEquals(0, mgr.getAllFormPrintConfigurations(WS).size());
    }

    @Test
    public void printerOfTheWorkstationIsAddedRenamedAndDeleted() throws Exception {
        PrinterPerWorkstation printer = new PrinterPerWorkstation();
        printer.setWorkstation(new Workstation(WS));
        printer.setPrinterName("PC89-LASER");
        long id = mgr.addPrinterPerWorkstation(printer);

        PrinterPerWorkstation read = (PrinterPerWorkstation) mgr.getPrinterPerWorkstation(id);
        read.setPrinterName("PC89-LABEL");
        mgr.updatePrinterPerWorkstation(read);
        ArrayList<?> printers = mgr.getAllPrinterPerWorkstation(WS);
        // The rename changes the one printer row of the station instead of adding a second.
        assertEquals(1, printers.size());
        assertEquals("PC89-LABEL", ((PrinterPerWorkstation) printers.get(0)).getPrinterName());

        mgr.deletePrinterPerWorkstation(id);
        assertEquals(0, mgr.getAllPrinterPerWorkstation(WS).size());
        try {
            // The printer row was deleted, so renaming it again must throw
            // ServerArchipelException.
            mgr.updatePrinterPerWorkstation(read);
            fail("a deleted printer was renamed");
        } catch (ServerArchipelException expected) {
            // no row to change
        }
    }
}
