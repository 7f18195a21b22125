/*
 * Checks the checkpoint scan form end to end against a test server. The class setup logs in once
 * and makes sure dialog 9113 exists with the form's code. Each test drives the main window on the
 * Swing event thread through invokeAndWait, finds the form with the recursive collect search and
 * checks its state on screen. It then reads the server's rows over JDBC: the dialog use log when
 * the form opens and closes, and the SCAN row after a garment is scanned.
 */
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
import java.util.Arrays;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;
import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.forms.ClientMain;
import obvatia.forms.ClientMainTest;
import obvatia.forms.MainFrame;
import obvatia.scan.JScanButton;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H2: the checkpoint scan opens from the main window's menu of the logged-in client, takes the
 * scanner input and is registered on the server as the open form; a scanned garment shows its
 * customer and product, the scan is recorded on the server and the item actions open up.
 */
public class CheckPointScanFormTest {

    @BeforeClass
    public static void logIn() throws Exception {
        // Both tests rely on this login, and the dialog rows they query belong to user 9101.
        ClientMainTest.logIn();
        // The insert is guarded by "where not exists", so running the setup again against the same
        // database adds no second dialog 9113.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "select 9113, ?, 'Checkpoint scan', 'Y', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from DIALOGS where DIALOG_ID = 9113)")) {
            // CODE gets the same constant that the first test later expects from
            // ABSSettings.getCurrentOpenedForm().
            ps.setString(1, ClientMain.CHECKPOINT_SCAN_FORM);
            ps.executeUpdate();
        }
    }

    /**
     * Walks the tree depth first and collects every descendant that is an instance of type, in
     * tree order, so get(0) is the first match found. The container passed in is not tested
     * itself, and with Component.class every descendant is collected.
     */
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
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the form back from the event thread.
        CheckPointScanForm[] opened = new CheckPointScanForm[1];
        SwingUtilities.invokeAndWait(() -> {
            MainFrame frame = ClientMain.openMainFrame();
            // the menu item of the main window opens the form
            frame.getJMenuBar().getMenu(0).getItem(0).doClick();
        });
        // The search runs as a second event-thread task, queued behind any tasks the menu click
        // posted, so a form added later in the same sequence is found.
        SwingUtilities.invokeAndWait(() -> {
            List<Component> forms = new ArrayList<Component>();
            collect(MainFrame.getInstance().getContentPane(), CheckPointScanForm.class, forms);
            // Leaves null when nothing is found, so the missing form fails on assertNotNull rather
            // than on an index error.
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
        // Takes the first toolbar found and gathers all of its descendants; only JScanButtons are
        // counted below.
        collect((Container) bars.get(0), java.awt.Component.class, buttons);
        int disabled = 0;
        for (Component c : buttons) {
            if (c instanceof JScanButton && !c.isEnabled()) {
                disabled++;
            }
        }
        // Exactly six scan buttons must be disabled before any item has been scanned. Enabled
        // buttons and other toolbar components do not count.
        assertEquals(6, disabled);
        assertEquals(null, form.getUniqueItemScanInfo());
        // the sections are titled in words
        List<Component> titles = new ArrayList<Component>();
        collect(form, JABSFaddingLabel.class, titles);
        List<String> texts = new ArrayList<String>();
        for (Component c : titles) {
            texts.add(((JABSFaddingLabel) c).getText());
        }
        // containsAll ignores order and extra labels. The message prints every title found, which
        // helps when the check fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Garment usage", "Product", "Day count", "Stay and contract")));

        // the open form is known on the server
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from DIALOGUSELOG where DIALOG_ID = 9113 "
                        + "and SYSTEMUSER_ID = 9101 and CLOSETIMESTAMP is null")) {
            // count(*) always returns one row, so next() only moves to that row.
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // another form in the main window: the scan releases the scanner, its use ends
        SwingUtilities.invokeAndWait(() -> MainFrame.getInstance().showForm(new javax.swing.JPanel(), ""));
        // Read after invokeAndWait has returned, so the replacement has already taken effect.
        assertFalse(form.isComportsOpen());
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from DIALOGUSELOG where DIALOG_ID = 9113 "
                        + "and SYSTEMUSER_ID = 9101 and CLOSETIMESTAMP is null")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void scannedGarmentShowsItsCustomerAndProductAndIsRecorded() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The fixture links customer 9114, product CPS-TROUSERS and size CPS-L to unique item
            // CPS-0001, which is a non-pool item with 12 washes.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) "
                    + "values (9114, 9114, 'Checkpoint customer', 1, 9114)");
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9114, 'CPS-TROUSERS', 'Y')");
            con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9114, 'CPS-L')");
            con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, POOLITEM, WASHESTOTAL) values (9114, 'CPS-0001', 1, 9114, 9114, 9114, 0, 12)");
            con.createStatement().executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (9114)");
        }
        CheckPointScanForm form = openForm();
        // The scan goes straight to scanPerformed on the event thread, with no scanner device
        // involved.
        SwingUtilities.invokeAndWait(() -> form.scanPerformed(new ScanEvent("CPS-0001", false, "test")));

        assertEquals(9114, form.getUniqueItemScanInfo().getId());
        List<Component> fields = new ArrayList<Component>();
        collect(form, JTextComponent.class, fields);
        List<String> texts = new ArrayList<String>();
        for (Component c : fields) {
            texts.add(((JTextComponent) c).getText());
        }
        // The customer field shows number and name joined by " - ", and "12" matches the
        // WASHESTOTAL inserted above.
        assertTrue(texts.toString(), texts.contains("9114 - Checkpoint customer"));
        assertTrue(texts.toString(), texts.contains("CPS-TROUSERS"));
        assertTrue(texts.toString(), texts.contains("12"));
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from SCAN where UNIQUEITEM_ID = 9114 and CUSTOMER_LINK_ID = 9114")) {
            rs.next();
            assertEquals("the scan is recorded on the server", 1, rs.getInt(1));
        }
        // the item actions (put flag, replace, ...) open up for the scanned item
        List<Component> buttons = new ArrayList<Component>();
        // This time buttons are searched in the whole form, and the bound of two is only a lower
        // limit.
        collect(form, JScanButton.class, buttons);
        int enabled = 0;
        for (Component c : buttons) {
            enabled += c.isEnabled() ? 1 : 0;
        }
        assertTrue("enabled actions: " + enabled, enabled >= 2);
        // an unknown code shows no item
        SwingUtilities.invokeAndWait(() -> form.scanPerformed(new ScanEvent("CPS-NONE", false, "test")));
        assertEquals(null, form.getUniqueItemScanInfo());
    }

    /** Opens the checkpoint scan from the main window's menu and answers it. */
    private static CheckPointScanForm openForm() throws Exception {
        // Unlike the first test, the click and the search run in one event-thread task, and get(0)
        // throws if no form was added.
        CheckPointScanForm[] opened = new CheckPointScanForm[1];
        SwingUtilities.invokeAndWait(() -> {
            ClientMain.openMainFrame().getJMenuBar().getMenu(0).getItem(0).doClick();
            List<Component> forms = new ArrayList<Component>();
            collect(MainFrame.getInstance().getContentPane(), CheckPointScanForm.class, forms);
            opened[0] = (CheckPointScanForm) forms.get(0);
        });
        return opened[0];
    }
}
