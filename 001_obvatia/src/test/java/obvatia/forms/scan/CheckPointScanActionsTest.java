package obvatia.forms.scan;

import static obvatia.forms.ClientMainTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.forms.ClientMain;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.scan.JFlagPane;
import obvatia.scan.JScanButton;
import obvatia.scan.ScanEvent;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H2/H3: the toolbar actions of the checkpoint scan, each driven as its user does (function key
 * button, then the dialog it opens) on a scanned garment of the logged-in client, and checked on
 * the server's data. Ids 4800000-4899999, codes K4.
 */
public class CheckPointScanActionsTest {

    private static final long ITEM = 4800001;
    private static final long ITEM_NONPOOL_LAST = 4800003;
    /** Shipped item status "in circulation" (UI 20) and stay "at customer" (1/20). */
    private static final long IN_CIRCULATION = 1452;
    private static final long AT_CUSTOMER = 1452;

    /** Print directory of the workstation's label printer. */
    private static java.io.File labelDirectory;

    @BeforeClass
    public static void logInAndInsertGarments() throws Exception {
        CheckPointScanFormTest.logIn();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The customer marks the whole fixture: when it exists from an earlier run on the same
            // database, nothing below is inserted.
            if (st.executeQuery("select 1 from CUSTOMER where CUSTOMER_ID = 4800001").next()) {
                return;
            }
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (4800001, 'K4C', 2)");
            st.executeUpdate("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (4800001, 'K4-NEW', 5, 'Y')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, "
                    + "VARIABLESERVICES, CURRENCY_ID, QUALITYGRADE_ID) values (4800001, 4800001, 'K4 customer', 1, 4800001, 1, 4800001, 4800001)");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4800001, 'K4-SHIRT', 'Y')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4800001, 'K4-M')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4800001, 'K4-FOLD')");
            st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (4800001, 4800001, 1, 'K4 Wearer')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (4800001, 4800001, 1, 'K4 ward', 'Y')");
            st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE) values (4800001, 4800001, 'K4-DP', 'K4 gate', 'Y')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, "
                    + "DELIVERYPOINT_ID) values (4800001, 4800001, 1, 'K4 locker room', 'Y', 4800001)");
            st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) "
                    + "values (4800001, 4800001, 1, 4800001)");
            // These are three garments of one wearer, each with its own inventory row of the same
            // id. The primary id is 'K4-000' plus the offset from 4800000: for example, 4800002
            // gives 'K4-0002'. The pattern holds only for offsets up to 9.
            for (long id = ITEM; id <= ITEM_NONPOOL_LAST; id++) {
                st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE) values (" + id + ", 4800001, 4800001, 4800001, 4800001, 1, 1, CURRENT_DATE - 30)");
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, "
                        + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, POOLITEM, WASHESTOTAL, STATUS_ID, STAY_ID) values (" + id + ", 'K4-000" + (id - 4800000)
                        + "', 1, 4800001, 4800001, 4800001, 4800001, 0, 5, " + IN_CIRCULATION + ", " + AT_CUSTOMER + ")");
                st.executeUpdate("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, FIRSTISSUEDATE, LASTISSUEDATE, QUALITYGRADE_ID, "
                        + "DAYSINCIRCPREVISSUE, DAYSINSTOCKPREVIOUS, NUMBEROFISSUES, REASONCODE_ID) values (" + id + ", CURRENT_DATE - 30, CURRENT_DATE - 30, "
                        + "4800001, 0, 0, 1, 4800001)");
                st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, CODELABELLAYOUT_ID, "
                        + "GARMENTSEQUENCENUMBER) values (" + id + ", " + id + ", 4800001, 4800001, 1)");
            }
            // pool garments of the customer's department
            for (long id = 4800004; id <= 4800005; id++) {
                // Pool garments name the customer through RELATEDCUSTOMER_ID, not CUSTOMER_ID, and
                // belong to the locker room through UNIQUEITEMPOOL. The rag test uses 4800004 and
                // the return to stock uses 4800005.
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, RELATEDCUSTOMER_ID, PRODUCT_ID, "
                        + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, POOLITEM, WASHESTOTAL, STATUS_ID, STAY_ID) values (" + id + ", 'K4-000" + (id - 4800000)
                        + "', 1, 4800001, 4800001, 4800001, 4800001, 1, 40, " + IN_CIRCULATION + ", " + AT_CUSTOMER + ")");
                st.executeUpdate("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID, DISTRIBUTIONPOINT_ID) values (" + id + ", 4800001)");
                st.executeUpdate("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, FIRSTISSUEDATE, LASTISSUEDATE, QUALITYGRADE_ID, "
                        + "DAYSINCIRCPREVISSUE, DAYSINSTOCKPREVIOUS, NUMBEROFISSUES, REASONCODE_ID) values (" + id + ", CURRENT_DATE - 90, "
                        + "CURRENT_DATE - 90, 4800001, 0, 0, 1, 4800001)");
            }
            // a garment of no customer (a stock item)
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, POOLITEM, WASHESTOTAL) values (4800006, 'K4-0006', 1, 4800001, 4800001, 4800001, 0, 0)");
            // With no customer, status or stay, this garment scans with customer id -1, which the
            // last test asserts.
            st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (4800006)");
            st.executeUpdate("insert into FLAG (FLAG_ID, CODE, ACTIVE, TRANSFER) values (4800001, 'K4-FLAG', 'Y', 2)");
            st.executeUpdate("insert into FLAG (FLAG_ID, CODE, ACTIVE, TRANSFER) values (4800002, 'K4-REWASH', 'Y', 2)");
            st.executeUpdate("insert into FLAG (FLAG_ID, CODE, ACTIVE, TRANSFER) values (4800003, 'K4-REPAIR', 'Y', 2)");
            // the general rewash flag (automatic flag 19) and the automatic repair flag
            st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID) "
                    + "select 19, 19, 4800002 from DUAL where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = 19)");
            // The REPAIR code makes flag 4800003 the repair flag; its UNIQUEITEMFLAG row below is
            // the pointer whose free text the F5 dialog shows.
            st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, CODE) values (4800003, 4800003, 'REPAIR')");
            // the repair pointer of the item: a seam to be repaired
            st.executeUpdate("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXT) "
                    + "values (4800001, 4800001, 4800003, CURRENT_DATE, 'K4 seam')");
            st.executeUpdate("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTTIME) values (4800001, 'K4-SEAM', 'Y', 5)");
            st.executeUpdate("insert into RAGREASON (RAGREASON_ID, CODE) values (4800001, 'K4-WORN')");
            st.executeUpdate("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, GARMENTREASON) values (4800001, 'K4-REPL', 'Y', 'Y')");
            // the code label of the items is printed by the workstation's label printer
            st.executeUpdate("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE) values (4800001, 'K4-CODE')");
            st.executeUpdate("insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, DESCRIPTION) values (4800001, 'K4 engine')");
            // A new temporary directory is made on each run, so the reprint test can expect
            // exactly one file in it.
            labelDirectory = java.nio.file.Files.createTempDirectory("k4labels").toFile();
            try (java.sql.PreparedStatement ps = con.prepareStatement("insert into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, "
                    + "LABELPRINTENGINE_ID, CODE, ACTIVE, GENERATEPRINTFILE, PRINTDIRECTORY) values (4800001, 1, 4800001, 'K4-LP', 'Y', '0', ?)")) {
                ps.setString(1, labelDirectory.getPath());
                ps.executeUpdate();
            }
            st.executeUpdate("insert into LABELLAYOUTENGINE (LABELLAYOUTENGINE_ID, PLANT_ID, LABELLAYOUT_ID, LABELPRINTENGINE_ID) "
                    + "values (4800001, 1, 4800001, 4800001)");
            // Workstation 9101 is the one the client logged in at (see ClientMainTest), so a
            // reprint from this client goes to this printer.
            st.executeUpdate("insert into WORKSTATIONPRINTER (WORKSTATIONPRINTER_ID, WORKSTATION_ID, LABELPRINTER_ID, PRIORITY) values (4800001, 9101, 4800001, 1)");
        }
    }

    /**
     * The query must return one row; its first column is read as a long.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }


    /**
     * The search is depth first, each container before its children, in component order. Callers
     * that take get(0) get the first match in that order.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** Opens the checkpoint scan from the main window's menu and scans the code. */
    private static CheckPointScanForm scan(String code) throws Exception {
        // Each call opens the checkpoint scan through the first item of the first menu, then scans
        // into the first scan form of the content pane.
        return onEdt(() -> {
            ClientMain.openMainFrame().getJMenuBar().getMenu(0).getItem(0).doClick();
            CheckPointScanForm form = find(MainFrame.getInstance().getContentPane(), CheckPointScanForm.class).get(0);
            form.scanPerformed(new ScanEvent(code, false, "test"));
            return form;
        });
    }

    /**
     * Buttons are found by their function key, not their text, so the lookup does not depend on
     * resource texts.
     */
    private static JScanButton button(CheckPointScanForm form, int keyCode) throws Exception {
        return onEdt(() -> {
            for (JScanButton b : find(form, JScanButton.class)) {
                if (b.getKeyCode() == keyCode) {
                    return b;
                }
            }
            throw new AssertionError("no button for key " + keyCode);
        });
    }

    /** Presses the enabled button later on the event thread: the dialog it opens may be modal. */
    private static void press(JScanButton button) throws Exception {
        assertTrue(button.getText() + " enabled", onEdt(button::isEnabled));
        // invokeAndWait would not return until a modal dialog closed, and the test has to drive
        // that dialog while it is open.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a shown window of the type that holds a component of the content type (null: any). */
    private static <T extends Window> T waitForWindow(Class<T> type, Class<? extends Component> content) throws Exception {
        // The check polls every 100 ms for up to 15 s; the window list and the component tree are
        // read on the event thread.
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()
                            && (content == null || !find((Container) w, content).isEmpty())) {
                        return type.cast(w);
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * The action may write after the click has returned, so the count is polled every 200 ms for
     * up to 20 s. The final assertion names the query.
     */
    private static void waitFor(String sql, long expected) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (count(sql) != expected && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(sql, expected, count(sql));
    }

    /** Clicks the button of the window with the text. */
    private static void click(Window window, String text) throws Exception {
        // The text must match exactly; the first such button in find's order is clicked.
        onEdt(() -> {
            for (AbstractButton b : find(window, AbstractButton.class)) {
                if (text.equals(b.getText())) {
                    b.doClick();
                    return null;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    @Test
    public void putFlagAndRewashPutTheChosenFlagOnTheGarment() throws Exception {
        CheckPointScanForm form = scan("K4-0001");
        assertEquals(ITEM, form.getUniqueItemScanInfo().getId());

        // F3: the flag pane offers the flags; the user picks K4-FLAG and confirms
        press(button(form, KeyEvent.VK_F3));
        JFlagPane pane = waitForWindow(JFlagPane.class, null);
        onEdt(() -> {
            JList list = find(pane, JList.class).get(0);
            // There is no break: with duplicate codes the last match is selected, and with none
            // the selection stays as it was.
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if ("K4-FLAG".equals(((obvatia.bl.garment.Flag) list.getModel().getElementAt(i)).getCode())) {
                    list.setSelectedIndex(i);
                }
            }
            return null;
        });
        // The button text comes from the same bundle the form uses, so the test follows its
        // language.
        click(pane, ABSResourceBundle.getBundle("GenericScan_Res").getString("btnOk"));
        waitFor("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 4800001 and FLAG_ID = 4800001", 1);

        // F7: rewash offers only the rewash flag (automatic flag 19)
        JScanButton rewash = button(form, KeyEvent.VK_F7);
        press(rewash);
        JFlagPane rewashPane = waitForWindow(JFlagPane.class, null);
        assertEquals(1, (int) onEdt(() -> find(rewashPane, JList.class).get(0).getModel().getSize()));
        click(rewashPane, ABSResourceBundle.getBundle("GenericScan_Res").getString("btnOk"));
        waitFor("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 4800001 and FLAG_ID = 4800002", 1);
    }

    /** Selects the entry of the combo box whose code is the wanted one, as the user picks it. */
    private static void selectCode(JComboBox box, Function<Object, String> code, String wanted) {
        // As in the flag list, the last matching entry wins, and no match leaves the selection
        // unchanged.
        for (int i = 0; i < box.getItemCount(); i++) {
            if (wanted.equals(code.apply(box.getItemAt(i)))) {
                box.setSelectedIndex(i);
            }
        }
    }

    /** Waits for an option pane, answers it with the value and returns its message. */
    private static Object answerOptionPane(Object value) throws Exception {
        JDialog dialog = waitForWindow(JDialog.class, JOptionPane.class);
        return onEdt(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class).get(0);
            Object message = pane.getMessage();
            // Setting the value answers the pane as its button would, and the dialog shown for the
            // pane closes on it.
            pane.setValue(value);
            return message;
        });
    }

    @Test
    public void repairReprintAndResidualValueReachTheServer() throws Exception {
        CheckPointScanForm form = scan("K4-0001");

        // F5: the repair pointer (seam) is shown; the user picks the repair type and confirms
        press(button(form, KeyEvent.VK_F5));
        // The repair question is an option pane whose message holds the repair type combo and the
        // free text of the garment's repair flag.
        JDialog question = waitForWindow(JDialog.class, JOptionPane.class);
        onEdt(() -> {
            JComboBox types = find(question, JComboBox.class).get(0);
            selectCode(types, item -> ((obvatia.bl.scan.RepairType) item).getCode(), "K4-SEAM");
            List<String> texts = new ArrayList<String>();
            for (javax.swing.JLabel l : find(question, javax.swing.JLabel.class)) {
                texts.add(l.getText());
            }
            assertTrue(texts.toString(), texts.toString().contains("K4 seam"));
            return null;
        });
        // This finds the same question, still shown, and confirms it with OK.
        answerOptionPane(JOptionPane.OK_OPTION);
        waitFor("select count(*) from REPAIRHISTORY where UNIQUEITEM_ID = 4800001 and REPAIRTYPE_ID = 4800001 "
                + "and CUSTOMER_LINK_ID = 4800001 and STATUS = 1", 1);

        // F6: the code label goes to the print queue of the workstation's label printer
        press(button(form, KeyEvent.VK_F6));
        waitFor("select count(*) from PRINTQUEUE where UNIQUEITEM_LINK_ID = 4800001 and LABELPRINTER_ID = 4800001 "
                + "and LABELLAYOUT_ID = 4800001 and LABELTYPE = 1", 1);
        // One file in the fresh directory shows that the reprint wrote exactly one label.
        assertEquals(1, labelDirectory.list().length);

        // F8: the residual value of the garment is shown
        press(button(form, KeyEvent.VK_F8));
        Object message = answerOptionPane(JOptionPane.CLOSED_OPTION);
        assertTrue(String.valueOf(message), String.valueOf(message).contains("K4-0001"));
    }

    @Test
    public void replaceOrdersANewGarmentWithProgress() throws Exception {
        // This uses a garment of its own, apart from K4-0001, which the other tests scan.
        CheckPointScanForm form = scan("K4-0002");
        // F4: the work order dialog; the user picks the reason and confirms
        press(button(form, KeyEvent.VK_F4));
        GenerateWorkOrderForm dialog = waitForWindow(GenerateWorkOrderForm.class, null);
        onEdt(() -> {
            JComboBox reasons = find(dialog, JComboBox.class).get(0);
            selectCode(reasons, item -> ((obvatia.bl.garment.ReasonCode) item).getCode(), "K4-REPL");
            find(dialog, JABSOKButton.class).get(0).doClick();
            return null;
        });
        // the replacement runs in the background; the progress window follows it
        obvatia.util.JGenerationProgress progress = waitForWindow(obvatia.util.JGenerationProgress.class, null);
        // The work order names the wearer's employment, and its line names the product and the
        // chosen reason.
        waitFor("select count(*) from WORKORDER wo, WORKORDERLINE wol where wo.WEAREREMPLOYMENT_LINK_ID = 4800001 "
                + "and wol.WORKORDER_ID = wo.WORKORDER_ID and wol.PRODUCT_LINK_ID = 4800001 and wol.REASONCODE_ID = 4800001", 1);
        // the server's end of the job reaches the progress window
        long until = System.currentTimeMillis() + 15000;
        while (!progress.isProcessEnded() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(progress.isProcessEnded());
        // then the work orders go to the printer the user picks; this machine has none, and says so
        Object printMessage = answerOptionPane(JOptionPane.CLOSED_OPTION);
        assertTrue(String.valueOf(printMessage), String.valueOf(printMessage).toLowerCase().contains("print"));
        onEdt(() -> {
            // The window is disposed so that a later wait for a JGenerationProgress cannot find
            // this one still showing.
            progress.dispose();
            return null;
        });
    }

    @Test
    public void ragTakesTheGarmentOutOfCirculation() throws Exception {
        CheckPointScanForm form = scan("K4-0004");
        // F9: the take-out dialog opens with rag selected; the user confirms the rag reason
        press(button(form, KeyEvent.VK_F9));
        JDialog dialog = waitForWindow(JDialog.class, JReturnToStock.class);
        // While the take-out dialog is open the form has let go of the scanner ports; after the
        // confirm they are open again.
        assertFalse(form.isComportsOpen());
        onEdt(() -> {
            JReturnToStock panel = find(dialog, JReturnToStock.class).get(0);
            JComboBox reasons = find(panel, JComboBox.class).get(0);
            selectCode(reasons, item -> ((obvatia.bl.scan.RagReason) item).getCode(), "K4-WORN");
            find(panel, JABSOKButton.class).get(0).doClick();
            return null;
        });
        // Ragging writes a RAGGEDITEM row and removes the garment's UNIQUEITEM row.
        waitFor("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 4800004 and RAGREASON_ID = 4800001", 1);
        assertEquals(0, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 4800004"));
        // the scan takes the scanner back
        assertTrue(onEdt(form::isComportsOpen));

        // the same dialog returns another garment to stock when the user chooses so
        CheckPointScanForm second = scan("K4-0005");
        press(button(second, KeyEvent.VK_F9));
        JDialog again = waitForWindow(JDialog.class, JReturnToStock.class);
        onEdt(() -> {
            JReturnToStock panel = find(again, JReturnToStock.class).get(0);
            // The radio button is matched by its resource text, as the user reads it.
            String returnToStock = ABSResourceBundle.getBundle("ScanActions_Res").getString("btnReturnToStock");
            for (javax.swing.JRadioButton rb : find(panel, javax.swing.JRadioButton.class)) {
                if (returnToStock.equals(rb.getText())) {
                    rb.doClick();
                }
            }
            find(panel, JABSOKButton.class).get(0).doClick();
            return null;
        });
        // in stock (UI 10), stay "in stock" (1/10), not ragged
        waitFor("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 4800005 and STATUS_ID = 1451 and STAY_ID = 1451", 1);
        assertEquals(0, count("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 4800005"));
    }

    @Test
    public void unlicensedPlantGetsNoDeliveryLoadPanelAndNoVariableCharges() throws Exception {
        // H3 and the variable charges button stop at their licence check: the test plant holds no
        // licence for GUARANTEEDMINIMUMDELIVERY or VARIABLESERVICES
        obvatia.proxy.ProxyAppServer proxy = obvatia.proxy.ProxyAppServer.getInstance();
        // These are preconditions: with either licence on plant P1, the pane and button counts
        // below would differ.
        assertFalse(proxy.hasModule("P1", "GUARANTEEDMINIMUMDELIVERY"));
        assertFalse(proxy.hasModule("P1", "VARIABLESERVICES"));
        CheckPointScanForm form = scan("K4-0001");
        assertNotNull(form.getUniqueItemScanInfo());
        // Both counts are taken in one event-thread call, so they see the same state of the form.
        int[] found = onEdt(() -> new int[] { find(form, javax.swing.JTextPane.class).size(),
                find(form, JScanButton.class).size() });
        // only the message area: no delivery load, sequence, lot, delivery point or reason panes
        assertEquals(1, found[0]);
        // put flag, replace, repair, reprint, rewash, residual value, rag; no variable charges (F12)
        assertEquals(7, found[1]);
        // the scan does not put the garment on the shelf
        assertEquals(1, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 4800001 and STAY_ID = " + AT_CUSTOMER));
    }

    @Test
    public void garmentWithoutCustomerCannotBeReplacedRepairedOrValued() throws Exception {
        CheckPointScanForm form = scan("K4-0006");
        // Here -1 means the garment has no customer.
        assertEquals(-1, form.getUniqueItemScanInfo().getCustomerID());
        // F7 (rewash) is not checked; the expected booleans below follow this key order.
        int[] keys = { KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F8, KeyEvent.VK_F9 };
        boolean[] enabled = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            JScanButton b = button(form, keys[i]);
            enabled[i] = onEdt(b::isEnabled);
        }
        // put flag, reprint and rag stay open; replace, repair and residual value need a customer
        assertEquals("[true, false, false, true, false, true]", java.util.Arrays.toString(enabled));
    }
}
