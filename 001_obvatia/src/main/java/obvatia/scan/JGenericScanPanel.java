package obvatia.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

/**
 * Base of the scan panels: a tool bar, the ID code field the scanner writes into (a scanner in
 * keyboard mode ends each code with Enter), a message area and the content panel of the
 * subclass. Each code read is looked up on the server, validated and recorded as a scan of the
 * panel's scan type; the subclass then shows the item.
 */
public abstract class JGenericScanPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = Logger.getLogger(getClass());

    private final ABSResourceBundle genericRes = ABSResourceBundle.getBundle("GenericScan_Res");

    /** Window the panel is shown in. */
    protected Frame parentFrame;
    /** Scan type of the panel (see UniqueItem.getDialogCodeForScanType). */
    protected int dialogType;
    /** The item of the last successful scan, null after a failed scan. */
    protected UniqueItemScanInfo uniqueItemScanInfo;
    /** ID code of the last successful scan. */
    protected String prevIDCode;
    /** Scans made with this panel today. */
    protected CountInfo countInfo = new CountInfo();

    protected JToolBar toolBar;
    protected JPanel IDCodePanel;
    protected JTextField txtIDCode;
    protected JTextPane txtMessageArea;
    protected JABSFaddingLabel titlePreviousScan;
    protected JPanel contentPanel;
    /** Background of the ID code panel, restored after a scan message. */
    protected Color savColor;

    private long qualityTestType_ID = -1;
    private boolean comportsOpen = false;
    private boolean internalcalcAndOverallUnique = false;
    /**
     * Enter in the ID code field starts a scan only while the comports are open. closeComports
     * also disables the field.
     */
    private final ActionListener idCodeEntered = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (comportsOpen) {
                scanPerformed(new ScanEvent(txtIDCode.getText(), false, "keyboard"));
            }
        }
    };

    /**
     * @param parentFrame the window of the panel
     * @param dialogType  scan type recorded for each scan
     */
    public JGenericScanPanel(Frame parentFrame, int dialogType) {
        // These fields are set before initControls and buildPanel run. Both are called from this
        // constructor, so a subclass override of initControls or getComponentNextToIdCode runs
        // before the subclass's own field initializers and sees those fields unset.
        this.parentFrame = parentFrame;
        this.dialogType = dialogType;
        // This runs first. If the server call or the module check throws, the flag stays false and
        // validateCurrentBusinessUnit keeps checking the plant.
        initInternalcalcAndOverallUnique();
        initControls();
        buildPanel();
    }

    private void initInternalcalcAndOverallUnique() {
        try {
            ProxyAppServer proxy = ProxyAppServer.getInstance();
            Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
            internalcalcAndOverallUnique = proxy.getAppServer().isDatabaseSettingsOverAllUniqueGarmentID()
                    && proxy.hasModule(plant.getCode(), "INTERNALCALC");
        } catch (Exception ex) {
            internalcalcAndOverallUnique = false;
            ExceptionHandler.handleWithLogOnly(ex, "INTERNALCALC");
        }
    }

    /**
     * True when garment IDs are unique over all business units and internal calculation is
     * licensed: items of other business units are then scanned here too.
     */
    protected boolean hasInternalcalcAndOverallUnique() {
        return internalcalcAndOverallUnique;
    }

    /**
     * Creates the controls of the base panel; subclasses add their own after calling super.
     */
    protected void initControls() {
        toolBar = new JToolBar();
        toolBar.setFloatable(false);

        txtIDCode = new JTextField();
        txtIDCode.setFont(ABSScanSettings.IDCODE_FONT);
        txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
        txtIDCode.addActionListener(idCodeEntered);

        txtMessageArea = new JTextPane();
        txtMessageArea.setEditable(false);
        // This starts from the pane's current character attributes. They are set as paragraph
        // attributes so the centre alignment covers the whole message.
        SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
        StyleConstants.setBold(set, true);
        StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
        StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
        txtMessageArea.setParagraphAttributes(set, true);

        titlePreviousScan = new JABSFaddingLabel(genericRes.getString("titlePreviousScan"));
        contentPanel = new JPanel();
        IDCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    }

    /**
     * The component shown right of the ID code field; none by default.
     */
    protected Component getComponentNextToIdCode() {
        return null;
    }

    private void buildPanel() {
        JLabel lblIDCode = new JLabel(genericRes.getString("lblIDCode"));
        lblIDCode.setFont(ABSScanSettings.COM_LABEL_FONT);
        IDCodePanel.add(lblIDCode);
        IDCodePanel.add(txtIDCode);
        Component next = getComponentNextToIdCode();
        if (next != null) {
            IDCodePanel.add(next);
        }
        // This is taken after the components are added, as the normal background of the ID code
        // panel.
        savColor = IDCodePanel.getBackground();

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(toolBar, BorderLayout.NORTH);
        northPanel.add(IDCodePanel, BorderLayout.CENTER);
        northPanel.add(txtMessageArea, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
    }

    protected void addToToolBar(JComponent comp) {
        toolBar.add(comp);
    }

    /**
     * The item of the last successful scan, null after a failed scan.
     */
    public UniqueItemScanInfo getUniqueItemScanInfo() {
        return uniqueItemScanInfo;
    }

    public String getPrevIDCode() {
        return prevIDCode;
    }

    /**
     * Shows the last scanned item again with its current data (no new scan is recorded).
     */
    public void refreshScan() {
        if (prevIDCode != null) {
            scanPerformed(new ScanEvent(prevIDCode, true, ""));
        }
    }

    public Frame getParentFrame() {
        return parentFrame;
    }

    /**
     * Quality test type recorded with the scans; -1 for none.
     */
    public void setQualityTestType_ID(long qualityTestType_ID) {
        this.qualityTestType_ID = qualityTestType_ID;
    }

    public long getQualityTestType_ID() {
        return qualityTestType_ID;
    }

    /**
     * Starts taking ID codes from the scanner (the ID code field) and gives it the focus.
     */
    public void openComports() throws Exception {
        comportsOpen = true;
        txtIDCode.setEnabled(true);
        txtIDCode.requestFocusInWindow();
    }

    /**
     * Stops taking ID codes, e.g. while another dialog reads the scanner.
     */
    public void closeComports() {
        comportsOpen = false;
        txtIDCode.setEnabled(false);
    }

    public boolean isComportsOpen() {
        return comportsOpen;
    }

    /**
     * Handles one ID code: the item is looked up and validated; a new scan is recorded on the
     * server (not for a re-scan) and the subclass shows the item.
     */
    public void scanPerformed(ScanEvent se) {
        // A null code counts as empty; trimming drops any spaces the scanner adds.
        String idCode = (se.getIDCode() == null) ? "" : se.getIDCode().trim();
        // The field is cleared before any check, so each Enter leaves it empty for the next code,
        // blank input included.
        txtIDCode.setText("");
        if (idCode.length() == 0) {
            return;
        }
        scanStart();
        // This is cleared before the lookup, so a failing scan leaves no stale item behind for
        // getUniqueItemScanInfo.
        uniqueItemScanInfo = null;
        clearAllFields(contentPanel);
        try {
            UniqueItemScanInfo info = ProxyAppServer.getInstance().getScanMgr().getUniqueItemScanInfo(idCode);
            if (info == null) {
                showMessage(MessageFormat.format(genericRes.getString("msgUnknownIDCode"), idCode), ABSScanSettings.COLOR_ERROR);
            } else if (validateUniqueItem(info)) {
                if (!se.isReScan()) {
                    // A re-scan from refreshScan registers nothing and is not counted. The scan is
                    // registered before it is counted, so a registration that throws is not
                    // counted.
                    ProxyAppServer.getInstance().getScanMgr().registerScan(info.getId(), dialogType, qualityTestType_ID);
                    countInfo.increment();
                }
                uniqueItemScanInfo = info;
                // This is kept only on success, so refreshScan shows the last valid item again.
                prevIDCode = idCode;
                titlePreviousScan.setText(MessageFormat.format(genericRes.getString("titlePreviousScanCode"), idCode));
                showMessage("", ABSScanSettings.COLOR_OK);
                actionIDCodeScanned(info);
            }
        } catch (Exception ex) {
            // An exception from actionIDCodeScanned also ends up here. The scan is then already
            // registered and counted, but the item is reset to null.
            uniqueItemScanInfo = null;
            showMessage(ex.getMessage() == null ? genericRes.getString("msgScanFailed") : ex.getMessage(),
                    ABSScanSettings.COLOR_ERROR);
            ExceptionHandler.handleWithLogOnly(ex, genericRes.getString("msgScanFailed") + " " + idCode);
        } finally {
            // scanEnd runs for every non-blank code, even after an exception, so it always pairs
            // with scanStart.
            scanEnd();
        }
    }

    private void showMessage(String message, Color background) {
        txtMessageArea.setText(message);
        txtMessageArea.setBackground(background);
        txtMessageArea.setForeground(ABSScanSettings.COLOR_FOREGROUND);
    }

    /**
     * Throws when the item belongs to another plant than the current business unit; items of any
     * plant pass while internal calculation over all unique IDs is active.
     */
    protected void validateCurrentBusinessUnit(UniqueItemScanInfo info) throws Exception {
        if (hasInternalcalcAndOverallUnique()) {
            return;
        }
        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant();
        // An item with a plant id of 0 or less passes, as does any item when the business unit has
        // no plant.
        if (info.getPlantID() > 0 && plant != null && info.getPlantID() != plant.getID()) {
            throw new ServerArchipelException(genericRes.getString("msgOtherPlant"));
        }
    }

    /**
     * Asks a question; true when the user answers yes (or OK).
     */
    protected boolean showConfirmDialog(String message, String title, int optionType, int messageType) {
        int answer = JOptionPane.showConfirmDialog(this, message, title, optionType, messageType);
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * Empties the text fields of the panel and of its sub panels.
     */
    protected void clearAllFields(JPanel panel) {
        clearContainer(panel);
    }

    /**
     * A JTextComponent is itself a Container; it is cleared and not descended into.
     */
    private void clearContainer(Container container) {
        for (Component comp : container.getComponents()) {
            if (comp instanceof JTextComponent) {
                ((JTextComponent) comp).setText("");
            } else if (comp instanceof Container) {
                clearContainer((Container) comp);
            }
        }
    }

    /**
     * Loads the object with the ID (the scanned item); null when it cannot be loaded.
     */
    public PersistentObject load(long id) {
        try {
            return ProxyAppServer.getInstance().getScanMgr().getUniqueItem(id);
        } catch (Exception ex) {
            // The error goes through the handler and the caller gets null.
            ExceptionHandler.handle(ex);
            return null;
        }
    }

    /**
     * Closes the scanner input and removes the panel's listeners; true when the panel may close.
     */
    public boolean actionDestroy() {
        // Scanner input stops first, so no Enter reaches the panel while it is taken apart.
        closeComports();
        txtIDCode.removeActionListener(idCodeEntered);
        removeAll();
        return true;
    }

    /** Called before a scan is handled. */
    protected abstract void scanStart();

    /** Called after a scan was handled, successful or not. */
    protected abstract void scanEnd();

    /** True when the item may be scanned with this panel; may throw with the reason. */
    protected abstract boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception;

    /** Shows the scanned item. */
    protected abstract void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception;

    /**
     * Number of scans made with a panel on the current day.
     */
    public static class CountInfo {

        /**
         * This is the day of the count. The next read or increment on a later day resets the total
         * to 0, using LocalDate.now() in the system time zone.
         */
        private LocalDate day = LocalDate.now();
        private int dayTotal = 0;

        /**
         * The getter is synchronized too, because reading can reset the count.
         */
        public synchronized int getDayTotal() {
            rollDay();
            return dayTotal;
        }

        public synchronized void increment() {
            rollDay();
            dayTotal++;
        }

        /**
         * This is only called while the lock of a synchronized method is held.
         */
        private void rollDay() {
            LocalDate today = LocalDate.now();
            if (!today.equals(day)) {
                day = today;
                dayTotal = 0;
            }
        }
    }
}
