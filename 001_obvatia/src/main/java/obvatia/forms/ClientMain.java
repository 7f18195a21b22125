package obvatia.forms;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.forms.scan.CheckPointScanForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Start of the desktop client: connects to the application server through its remote bridge,
 * logs the user in on the workstation and opens the main window, whose menu opens the
 * checkpoint scan.
 * <p>
 * Arguments: host port user password workstation
 */
public final class ClientMain {

    private static final Logger log = Logger.getLogger(ClientMain.class);

    /** Name under which the checkpoint scan is registered as the opened form. */
    public static final String CHECKPOINT_SCAN_FORM = "CheckPointScanForm";

    private ClientMain() {
    }

    public static void main(String[] args) throws Exception {
        // Fewer than five arguments end the process with status 2 before any connection is made.
        // Extra arguments are ignored.
        if (args.length < 5) {
            System.err.println("Usage: ClientMain host port user password workstation");
            System.exit(2);
        }
        // errors are shown in dialogs over the main window
        ExceptionHandlerBase.setWorkingMode(ExceptionHandlerBase.WORKING_MODE_GUI);
        // Login runs on the main thread before any window exists. A failure leaves main with the
        // exception.
        login(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
        // The window is built on the event dispatch thread. main returns only after it is visible.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MainFrame frame = openMainFrame();
                // This is set before the frame is shown, so early errors already appear over it.
                ExceptionHandlerServer.setMainFrameServer(frame);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Window listeners run before the default close operation, so the logout
                        // reaches the server before EXIT_ON_CLOSE ends the process.
                        logout();
                    }
                });
                // This replaces the DISPOSE_ON_CLOSE that MainFrame sets in its constructor.
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        });
    }

    /**
     * Connects to the server on host:port and logs the user in on the workstation; the business
     * unit and language of the session become the client's.
     */
    public static UserSession login(String host, int port, String userName, String password, String workstation)
            throws Exception {
        ProxyAppServer proxy = ProxyAppServer.getInstance();
        proxy.connect(host, port);
        String ipAddress;
        try {
            // If the local host address cannot be resolved, the loopback address is reported
            // instead.
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            ipAddress = "127.0.0.1";
        }
        // the version of this build; the server compares it when it is known
        String clientVersion = ClientMain.class.getPackage().getImplementationVersion();
        UserSession session = proxy.login(userName, password, workstation, ipAddress, 0, clientVersion);
        // the plant of the business unit with its code (module and setting checks go by code)
        BusinessUnit businessUnit = session.getBusinessUnit();
        // The plant is reloaded only when it came without a code. If the lookup returns null, the
        // plant without a code is kept.
        if (businessUnit != null && businessUnit.getPlant() != null && businessUnit.getPlant().getCode() == null) {
            Plant plant = proxy.getAppServerMgr().getPlantInfoForLogin(businessUnit.getPlant().getID());
            if (plant != null) {
                businessUnit.setPlant(plant);
            }
        }
        // This is set after the plant is replaced, so the current business unit carries the plant
        // with its code.
        ABSSettings.setCurrentBusinessUnit(session.getBusinessUnit());
        ABSSettings.setCurrentLanguage(session.getCurrentLanguage());
        // The password is not logged.
        log.info("Logged in as " + userName + " on " + workstation + " at " + host + ":" + port);
        return session;
    }

    /**
     * Ends the session on the server (the main window closes); a failure is only logged.
     */
    public static void logout() {
        try {
            ProxyAppServer.getInstance().logout();
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "logout");
        }
    }

    /**
     * The main window with its menu (call on the event dispatch thread).
     */
    public static MainFrame openMainFrame() {
        final MainFrame frame = MainFrame.getInstance();
        // The menu bar is built only once, so repeated calls return the same frame with one menu.
        if (frame.getJMenuBar() == null) {
            JMenuBar menuBar = new JMenuBar();
            JMenu scanMenu = new JMenu("Scan");
            JMenuItem checkPoint = new JMenuItem("Checkpoint scan");
            checkPoint.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openCheckPointScan();
                }
            });
            scanMenu.add(checkPoint);
            menuBar.add(scanMenu);
            frame.setJMenuBar(menuBar);
        }
        return frame;
    }

    /**
     * Shows the checkpoint scan in the main window and gives it the scanner input; null when it
     * could not be opened (the error is shown).
     */
    public static CheckPointScanForm openCheckPointScan() {
        MainFrame frame = MainFrame.getInstance();
        try {
            CheckPointScanForm form = new CheckPointScanForm(frame);
            ABSSettings.setCurrentOpenedForm(CHECKPOINT_SCAN_FORM);
            frame.showForm(form, CHECKPOINT_SCAN_FORM);
            // showForm first destroys a previous scan panel, which releases the scanner. The ports
            // are opened after that so two panels never hold them at once.
            form.openComports();
            return form;
        } catch (Exception ex) {
            // A failure in openComports leaves the form shown, although null is returned.
            ExceptionHandler.handle(ex);
            return null;
        }
    }
}
