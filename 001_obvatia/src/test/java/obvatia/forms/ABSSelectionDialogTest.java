package obvatia.forms;

import static obvatia.forms.ClientMainTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H1: the selection dialog's OK/Cancel (cancel ends the dialog's use on the server and makes the
 * main window's form the open form again) and its check of the flags of items to be moved.
 */
public class ABSSelectionDialogTest {

    private static final String MAIN_FORM = "ClientTestMainForm";
    private static final String DIALOG_FORM = "ClientTestDialog";

    /** Messages of the option panes the dialog showed (closed by the watcher). */
    private static final List<Object> shownMessages = new CopyOnWriteArrayList<Object>();
    private static Thread paneCloser;

    @BeforeClass
    public static void logInAndRegisterDialogs() throws Exception {
        ClientMainTest.logIn();
        try (Connection con = TestServer.connection()) {
            // Inserted only when the ID is not there yet, so repeated runs do not fail on the key.
            insertDialog(con, 9111, MAIN_FORM);
            insertDialog(con, 9112, DIALOG_FORM);
        }
        // A modal option pane would block the test; this daemon thread closes each one, and
        // stopClosing interrupts it.
        paneCloser = new Thread(ABSSelectionDialogTest::closeOptionPanes, "option pane closer");
        paneCloser.setDaemon(true);
        paneCloser.start();
    }

    @AfterClass
    public static void stopClosing() {
        paneCloser.interrupt();
    }

    private static void insertDialog(Connection con, long id, String code) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from DIALOGS where DIALOG_ID = ?)")) {
            ps.setLong(1, id);
            ps.setString(2, code);
            ps.setString(3, code);
            ps.setLong(4, id);
            ps.executeUpdate();
        }
    }

    /** Closes every option pane shown (as its user would), remembering its message. */
    private static void closeOptionPanes() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Windows are scanned on the event thread, where Swing state may be read.
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponentCount() > 0
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            shownMessages.add(pane.getMessage());
                            // Setting a value closes the pane's dialog as if its user had closed
                            // the window.
                            pane.setValue(JOptionPane.CLOSED_OPTION);
                        }
                    }
                });
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // An interrupt during the wait or the sleep ends the watcher.
                return;
            } catch (Exception ex) {
                // window closed meanwhile
            }
        }
    }

    /** Opened/closed uses of a dialog code by the test user: {open rows, closed rows}. */
    private static int[] dialogUse(String code) throws Exception {
        // count(*) counts all uses and count(CLOSETIMESTAMP) only closed ones, so {2, 0} means two
        // uses, both still open.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select count(*), count(l.CLOSETIMESTAMP) from DIALOGUSELOG l, DIALOGS d "
                        + "where d.DIALOG_ID = l.DIALOG_ID and d.CODE = ? and l.SYSTEMUSER_ID = 9101")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                // A count query always returns one row.
                rs.next();
                return new int[] { rs.getInt(1), rs.getInt(2) };
            }
        }
    }

    /** A selection dialog whose OK answer the test decides. */
    static class TestDialog extends ABSSelectionDialog {
        private static final long serialVersionUID = 1L;
        /**
         * False by default, so OK is refused unless a test sets it.
         */
        boolean okAnswer;
        int okCalls;

        TestDialog() {
            super(MainFrame.getInstance(), false, false, "Test selection");
        }

        @Override
        public boolean actionOk() {
            okCalls++;
            return okAnswer;
        }

        @Override
        public void initializeMainPanel() {
            // An empty panel, so the dialog builds without form content.
            mainPanel = new ABSGridBagPanel();
        }

        boolean check(ArrayList items) throws Exception {
            return validateFlagAttached(items, ABSResourceBundle.getBundle("ServerMessages_Res"));
        }
    }


    @Test
    public void okWaitsForTheDialogAndCancelEndsItsUseOnTheServer() throws Exception {
        // the main window shows a form; the menu then opens the dialog as the open form
        onEdt(() -> {
            // Showing a form records one open use of MAIN_FORM on the server.
            MainFrame.getInstance().showForm(new JPanel(), MAIN_FORM);
            return null;
        });
        assertEquals(1, dialogUse(MAIN_FORM)[0]);
        obvatia.proxy.ProxyAppServer proxy = obvatia.proxy.ProxyAppServer.getInstance();
        // Does what the menu does when it opens the dialog: makes DIALOG_FORM the open form and
        // records its use.
        ABSSettings.setCurrentOpenedForm(DIALOG_FORM);
        assertTrue(proxy.getApplicationAccessMgr().registerFormName(proxy.getCurrentSysUserID(), true, DIALOG_FORM,
                proxy.getCurrentPlant().getID(), proxy.getWorkstationID()));

        TestDialog dialog = onEdt(() -> {
            TestDialog d = new TestDialog();
            d.setVisible(true);
            return d;
        });
        // OK refused by the dialog: it stays open
        onEdt(() -> {
            dialog.btnOk.doClick();
            return null;
        });
        // The refused OK still called actionOk exactly once.
        assertEquals(1, dialog.okCalls);
        assertTrue(dialog.isDisplayable());
        assertEquals(1, dialog.getAction());

        onEdt(() -> {
            dialog.btnCancel.doClick();
            return null;
        });
        assertEquals(0, dialog.getAction());
        assertFalse(dialog.isDisplayable());
        // the dialog's use is closed on the server, the main form is the open form again
        assertEquals(Arrays.toString(new int[] { 1, 1 }), Arrays.toString(dialogUse(DIALOG_FORM)));
        assertEquals(Arrays.toString(new int[] { 2, 0 }), Arrays.toString(dialogUse(MAIN_FORM)));
        assertEquals(MAIN_FORM, ABSSettings.getCurrentOpenedForm());

        // OK accepted: the dialog closes
        TestDialog second = onEdt(() -> {
            // Built, shown and confirmed in one event-thread task; okAnswer true lets OK close it.
            TestDialog d = new TestDialog();
            d.okAnswer = true;
            d.setVisible(true);
            d.btnOk.doClick();
            return d;
        });
        assertEquals(1, second.getAction());
        assertFalse(second.isDisplayable());
    }

    private static UniqueItemNonPool item(long id, String code, int... flagTransfers) {
        UniqueItemNonPool item = new UniqueItemNonPool(id);
        item.setPrimaryID(code);
        ArrayList<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
        for (int i = 0; i < flagTransfers.length; i++) {
            // Each flag gets its own ID from 9120 up and the name F0, F1 and so on; only its
            // transfer code varies.
            Flag flag = new Flag(9120 + i, "F" + i);
            flag.setTransfer(flagTransfers[i]);
            flags.add(new UniqueItemFlag(flag, null, null));
        }
        item.setAllUniqueItemFlags(flags);
        return item;
    }

    @Test
    public void flagsOfItemsDecideWhetherTheyMayBeMoved() throws Exception {
        // Built on the event thread and never shown; only its check is used.
        TestDialog dialog = onEdt(TestDialog::new);
        // nothing to check
        assertTrue(dialog.check(null));
        assertTrue(dialog.check(new ArrayList<Object>()));
        assertTrue(shownMessages.isEmpty());

        // transferable items whose flags go along (no flag, or flags of transfer code 2)
        assertTrue(dialog.check(new ArrayList<Object>(Arrays.asList(Boolean.TRUE, item(1, "CT-1"), item(2, "CT-2", 2)))));
        assertTrue(shownMessages.isEmpty());

        // items that are not transferable are named in the error
        assertFalse(dialog.check(new ArrayList<Object>(Arrays.asList(Boolean.FALSE, item(3, "CT-3")))));
        // Each refused check shows one message, naming the blocked item's primary ID.
        assertEquals(1, shownMessages.size());
        assertTrue(shownMessages.get(0).toString(), shownMessages.get(0).toString().contains("CT-3"));

        // a flag of transfer code 0 blocks its item (and the move)
        assertFalse(dialog.check(new ArrayList<Object>(Arrays.asList(Boolean.TRUE, item(4, "CT-4", 2), item(5, "CT-5", 0)))));
        assertEquals(2, shownMessages.size());
        String message = shownMessages.get(1).toString();
        assertTrue(message, message.contains("CT-5"));
        // Only the blocked item is named; CT-4's flag of code 2 goes along.
        assertFalse(message, message.contains("CT-4"));
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
        // The list is static; it is cleared so a later test starts with no messages.
        shownMessages.clear();
    }
}
