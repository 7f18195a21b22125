package obvatia.forms.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.forms.ClientMain;
import obvatia.forms.ClientMainTest;
import obvatia.forms.MainFrame;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H2: the checkpoint scan opens from the main window's menu of the logged-in client, takes the
 * scanner input and is registered on the server as the open form.
 */
public class CheckPointScanFormTest {

    @BeforeClass
    public static void logIn() throws Exception {
        ClientMainTest.logIn();
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "select 9113, ?, 'Checkpoint scan', 'Y', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from DIALOGS where DIALOG_ID = 9113)")) {
            ps.setString(1, ClientMain.CHECKPOINT_SCAN_FORM);
            ps.executeUpdate();
        }
    }

    private static void collect(Container container, Class<?> type, List<Component> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }

    @Test
    public void checkpointScanOpensFromTheMenuAndWaitsForAScan() throws Exception {
        CheckPointScanForm[] opened = new CheckPointScanForm[1];
        SwingUtilities.invokeAndWait(() -> {
            MainFrame frame = ClientMain.openMainFrame();
            // the menu item of the main window opens the form
            frame.getJMenuBar().getMenu(0).getItem(0).doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            List<Component> forms = new ArrayList<Component>();
            collect(MainFrame.getInstance().getContentPane(), CheckPointScanForm.class, forms);
            opened[0] = forms.isEmpty() ? null : (CheckPointScanForm) forms.get(0);
        });
        CheckPointScanForm form = opened[0];
        assertNotNull(form);
        assertTrue(form.isComportsOpen());
        assertSame(MainFrame.getInstance(), form.getParentFrame());
        assertEquals(ClientMain.CHECKPOINT_SCAN_FORM, ABSSettings.getCurrentOpenedForm());

        // the toolbar: put flag, replace, repair, reprint, rewash, residual value, rag; the item
        // actions wait for a scanned item
        List<Component> bars = new ArrayList<Component>();
        collect(form, JToolBar.class, bars);
        List<Component> buttons = new ArrayList<Component>();
        collect((Container) bars.get(0), java.awt.Component.class, buttons);
        int disabled = 0;
        for (Component c : buttons) {
            if (c instanceof JScanButton && !c.isEnabled()) {
                disabled++;
            }
        }
        assertEquals(6, disabled);
        assertEquals(null, form.getUniqueItemScanInfo());

        // the open form is known on the server
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from DIALOGUSELOG where DIALOG_ID = 9113 "
                        + "and SYSTEMUSER_ID = 9101 and CLOSETIMESTAMP is null")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // another form in the main window: the scan releases the scanner, its use ends
        SwingUtilities.invokeAndWait(() -> MainFrame.getInstance().showForm(new javax.swing.JPanel(), ""));
        assertFalse(form.isComportsOpen());
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from DIALOGUSELOG where DIALOG_ID = 9113 "
                        + "and SYSTEMUSER_ID = 9101 and CLOSETIMESTAMP is null")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
