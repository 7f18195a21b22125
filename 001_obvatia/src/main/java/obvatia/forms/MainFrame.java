package obvatia.forms;

import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Main window of the client: the form opened from the menu is shown in its centre, a status bar
 * shows the memory use of the client. Dialogs opened from the menu, the menu button that opened
 * them and the steps of a workflow wizard are kept here.
 */
public class MainFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(MainFrame.class);

    /** Class path folder of the help files of the dialogs. */
    public static final String HELP_PATH = "/obvatia/help/";

    /**
     * Single main window, created on the first getInstance call.
     */
    private static MainFrame instance;

    private final JPanel formPanel = new JPanel(new BorderLayout());
    private final JLabel lblMemory = new JLabel();
    private JPanel currentForm;
    /**
     * The empty string means no named form. The field is never null, because showForm maps null to
     * "".
     */
    private String currentFormName = "";
    private JDialog lastDlg;
    private AbstractButton selectedMenuButton;
    private final LinkedList<Runnable> workflowSteps = new LinkedList<Runnable>();

    private MainFrame() {
        super("ABS");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(formPanel, BorderLayout.CENTER);
        getContentPane().add(lblMemory, BorderLayout.SOUTH);
        setSize(new Dimension(1024, 768));
        setLocationRelativeTo(null);
        // The status bar is filled once here. Later it changes only when
        // updateClientMemoryUsageInformation is called.
        updateClientMemoryUsageInformation();
    }

    public static synchronized MainFrame getInstance() {
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

    /**
     * Shows a form in the main window; its name is the opened form of the session. The form shown
     * before is closed (a scan panel releases the scanner) and its use ends on the server.
     */
    public void showForm(JPanel form, String formName) {
        // Showing the same form again does not destroy it, so it keeps the scanner.
        if (currentForm instanceof JGenericScanPanel && currentForm != form) {
            ((JGenericScanPanel) currentForm).actionDestroy();
        }
        // The use of the previous form is ended on the server before setCurrentOpenForm registers
        // the new one. A form shown again is ended and then registered again.
        if (currentFormName.length() > 0) {
            registerFormName(false, currentFormName);
        }
        // The panel is emptied before the new form is added. revalidate and repaint are needed
        // because the shown container changed.
        formPanel.removeAll();
        currentForm = form;
        // A null name registers nothing on the server.
        currentFormName = (formName == null) ? "" : formName;
        if (form != null) {
            formPanel.add(form, BorderLayout.CENTER);
        }
        formPanel.revalidate();
        formPanel.repaint();
        setCurrentOpenForm();
    }

    /**
     * Shows the used and the maximum memory of the client in the status bar.
     */
    public void updateClientMemoryUsageInformation() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates. For example, 256 MB total minus 100.9 MB free shows 155 MB.
        long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMB = rt.maxMemory() / (1024 * 1024);
        lblMemory.setText(" " + usedMB + " MB / " + maxMB + " MB");
    }

    /**
     * Resource path of the help context file (field help texts) of a dialog.
     */
    public String getHelpContextFileForDialogs(String className) {
        // For example, "CustomerDlg" gives "/obvatia/help/CustomerDlg.properties".
        return HELP_PATH + className + ".properties";
    }

    /**
     * Shows the help page of a dialog (Ctrl+F1).
     */
    public void helpContextForDialogs(String className) {
        // The leading slash resolves the page from the class path root. A missing page gives null
        // and the message below.
        URL page = MainFrame.class.getResource(HELP_PATH + className + ".html");
        if (page == null) {
            JOptionPane.showMessageDialog(this, "No help for " + className, "Help", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            JEditorPane pane = new JEditorPane(page);
            pane.setEditable(false);
            // The help window is non-modal, so the dialog it explains stays usable.
            JDialog help = new JDialog(this, "Help - " + className, false);
            help.getContentPane().add(new JScrollPane(pane));
            help.setSize(600, 500);
            help.setLocationRelativeTo(this);
            help.setVisible(true);
        } catch (IOException ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Remembers the menu button of the form that is being opened, and the dialog opened with it.
     */
    public void setMenuSelection(AbstractButton button, JDialog dialog) {
        selectedMenuButton = button;
        lastDlg = dialog;
        markButtonSelected(true);
    }

    /**
     * Marks the menu button of the open dialog as selected or releases it.
     */
    public void markButtonSelected(boolean selected) {
        if (selectedMenuButton != null) {
            selectedMenuButton.setSelected(selected);
            if (!selected) {
                // The released button is forgotten. A later markButtonSelected(true) does nothing
                // until setMenuSelection sets a button again.
                selectedMenuButton = null;
            }
        }
    }

    /**
     * Forgets the dialog opened from the menu (closing it when still shown).
     */
    public void disposeLastDlg() {
        JDialog dlg = lastDlg;
        // The field is cleared before the dialog closes, so a call made again while it closes
        // finds no dialog.
        lastDlg = null;
        // An already disposed dialog is not displayable and is skipped.
        if (dlg != null && dlg.isDisplayable()) {
            dlg.dispose();
        }
    }

    /**
     * After a dialog closed, the form shown in the main window is the opened form again, also on
     * the server.
     */
    public void setCurrentOpenForm() {
        // The opened-form setting is updated even for an empty name. Only named forms are
        // registered on the server.
        ABSSettings.setCurrentOpenedForm(currentFormName);
        if (currentFormName.length() == 0) {
            return;
        }
        registerFormName(true, currentFormName);
    }

    /**
     * Starts (register) or ends the use of a form on the server; a failure is only logged.
     */
    private void registerFormName(boolean register, String formName) {
        try {
            ProxyAppServer proxy = ProxyAppServer.getInstance();
            // Any failure of the call, including one on the plant, is caught below and only
            // logged.
            proxy.getApplicationAccessMgr().registerFormName(proxy.getCurrentSysUserID(), register, formName,
                    proxy.getCurrentPlant().getID(), proxy.getWorkstationID());
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "registerFormName " + formName);
        }
    }

    /**
     * A scan form shown in the main window takes the scanner input again.
     */
    public void openComportsOnCurrentForm() {
        if (currentForm instanceof JGenericScanPanel) {
            try {
                ((JGenericScanPanel) currentForm).openComports();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Sets the steps of a workflow wizard; each closed dialog of the workflow opens the next.
     */
    public void startWizardWorkflow(java.util.List<Runnable> steps) {
        // Steps left over from an earlier workflow are dropped. The given list is copied, not
        // kept.
        workflowSteps.clear();
        workflowSteps.addAll(steps);
        // The first step runs at once on the calling thread.
        actionNextStepWizardWorkflow();
    }

    /**
     * Opens the next step of the workflow wizard; nothing when all steps are done.
     */
    public void actionNextStepWizardWorkflow() {
        // The step is removed before it runs, so the next call moves on to the following one. An
        // empty list gives null.
        Runnable next = workflowSteps.poll();
        if (next != null) {
            log.debug("Next workflow step");
            next.run();
        }
    }
}
