/*
 * Builds and drives the server console window, with a users tab, a log tab, an optional processes
 * tab, a status bar and one start/stop button. The constructor picks one of two modes. In local
 * mode the frame holds an IServerMgr directly. In remote mode a MainUI console manager handles
 * connecting, and later state arrives as snapshots through processCallbackObjectsServerElements.
 * Integer gui states (0 started, 2 stopped, 4 connecting, 5 not connected) set both the status bar
 * text and what a button click does. The most recently built frame is kept in a static field, and
 * closing the window can stop the server before the JVM exits.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.callback.server.CallbackObjectServerElements;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.callback.server.PlantProcessSrv;
import obvatia.callback.server.User;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IServerUI;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

/**
 * Implementing IServerUI lets a holder of this frame push users, processes, log lines and
 * connection counts into it; each such call is forwarded to the matching page or to the status
 * bar.
 */
public class FrameServer extends JFrame implements IServerUI {
	
	private static String APP_NAME = "ABSSolute";
	/**
	 * Used for the title bar and dialog captions whenever enterpriseMode is true.
	 */
	private static String APP_NAME_EE = APP_NAME + " " + "Enterprise Edition";

	/**
	 * Keeps the previously applied snapshot. Only its gui state, host, SID, user and button flag
	 * are copied in, and only the button flag is read back, to detect when it changes.
	 */
	private ICallbackObjectServerElements currentServerState = new CallbackObjectServerElements();
	
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
	/**
	 * The defaults here are replaced by localized strings in jbInit. The status bar reads
	 * statusBarTitles[0] for the stopped label and statusBarTitles[2] for the started label.
	 */
	String[] buttonTitles = {"Start","Closing","Stop","Initializing"};
	String[] statusBarTitles = {"Started","Closing","Stopped","Initializing"};
	private transient MainUI consoleManager;

	private static final String SP = " ";
	
	private String serverVersion;
	
	private boolean cancelled = false;

	// starts in the "not connected" state
	private int guiState = 5;
	/**
	 * Records whether the last button click found the server running. It is flipped after a start
	 * or stop, and it decides the start/stop wording of the error message.
	 */
	private boolean isStarted = false;
	private String dbSID;
	private String dbUser;
	private String dbPassword;
	private String dbServerName;
	private String dbHostName;

	private JPanel contentPane;
	private ABSServerStatusBar statusBar;

	/**
	 * Local mode. A failure to read the enterprise flag falls back to the standard edition instead
	 * of aborting construction. The page fields declared near the end of the class are initialized
	 * before this body runs, so userPage and processesPage already exist here.
	 */
	public FrameServer(IServerMgr serverManager, String serverVersion) {
		// The flag is static, so building a frame in either mode switches the mode for the whole
		// class, including isRemoteServer().
		isRemoteServer = false;
		this.serverManager = serverManager;
		this.enterpriseMode = false;
		try {
			enterpriseMode = this.serverManager.isEnterpriseModuleEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			enterpriseMode = false;
		}
		this.userPage.setServerManager(serverManager);
		this.processesPage.setServerManager(serverManager);
		init(serverVersion);
	}

	/**
	 * Remote mode. There is no manager yet, so button clicks go to consoleManager, and the pages
	 * get null so their refresh and disconnect actions return early until setServerManager is
	 * called.
	 */
	public FrameServer(MainUI consoleManager, String serverVersion) {
		isRemoteServer = true;
		this.consoleManager = consoleManager;
		this.userPage.setServerManager(null);
		this.processesPage.setServerManager(null);
		init(serverVersion);
	}

	/**
	 * Publishes this frame as the static instance before building it. Any exception from building
	 * the layout is only printed, so the constructor still returns a frame.
	 */
	private void init(String serverVersion) {
		frameServer = this;
		// Must be set before jbInit, because jbInit sets the title from it.
		this.serverVersion = serverVersion;
		// Lets window events reach processWindowEvent below, which intercepts the closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
			pack();
			// Runs after pack() so that getSize() returns the packed size that the centering uses.
			centerFrame();
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableButtons(boolean enable) {
		userPage.enableButtons(enable);
		processesPage.enableButtons(enable);
	}
	
	/**
	 * Sets the serverManager and informs all PageXXX objects about this attribute
	 * @param serverManager
	 */
	public void setServerManager(IServerMgr serverManager) {
		this.serverManager = serverManager;
		userPage.setServerManager(serverManager);
		processesPage.setServerManager(serverManager);
	}

	/**
	 * @return the serverManager
	 */
	public IServerMgr getServerManager() {
		return serverManager;
	}

	public void setCallbackThreadFrameServer(CallbackThreadFrameServer mainCallbackThreadFrameServer) {
		processesPage.setCallbackThreadFrameServer(mainCallbackThreadFrameServer);
	}
	/**
	 * Stores the state first, because showState itself stores nothing for states 0 and 2.
	 */
	public void setGuiState(int guiState) {
		this.guiState = guiState;
		showState(guiState);
	}
	
	/**
	 * Returns the frame most recently passed through init, or null after closeConsoleAndServer has
	 * cleared it.
	 */
	public static FrameServer getInstance(){
		return frameServer;
	}
	public void setSIDUserNamePassword(String dbSID, String dbUser, String dbPassword, String dbServerName) {
		this.dbSID = dbSID;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbServerName = dbServerName;
	}
	/**
	 * States 0 and 2 only change the display. States 4, 5 and 6 also store guiState, and state 6
	 * changes nothing visible. Any other value is ignored.
	 */
	public void showState(int state){
		switch (state) {
		case 0:
			showStartedState();
			break;
		case 2:
			showStoppedState();
			break;
		case 4:
			guiState = state;
			showStateConnecting();
			break;
		case 5:
			guiState = state;
			showStateNotConnected();
			break;
		case 6:
			guiState = state;
			break;
		default:
			break;
		}
	}	
	/**
	 * The cursor change goes through ABSUtil's event-thread helper. Its InvocationTargetException
	 * or InterruptedException is only printed, and the cursor is then left as it was.
	 */
	public void beginWaitCursor() {
		try {
			ABSUtil.executeOnEventDispatchThread(new Runnable() {
				public void run() {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void endWaitCursor() {
		try {
			ABSUtil.executeOnEventDispatchThread(new Runnable() {
				public void run() {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void setConnectionsSingleOpened(long openedConnections) {
		this.statusBar.setConnectionsSingleOpened(openedConnections);
	}

	public void setConnectionsFullOpened(long openedConnections) {
		this.statusBar.setConnectionsFullOpened(openedConnections);
	}

	public void setMaxConnectionsSingle(long maxConnections) {
		this.statusBar.setMaxConnectionsSingle(maxConnections);
	}

	public void setMaxConnectionsFull(long maxConnections) {
		this.statusBar.setMaxConnectionsFull(maxConnections);
	}

	public void addUser(String userName, long sessionID, boolean isSingleTask, String stationName) {
		userPage.addUser(userName, sessionID, isSingleTask, stationName);
	}

	public void updateUser(long sessionID, String stationName) {
		userPage.updateUser(sessionID, stationName);
	}

	public void removeUser(long sessionID) {
		userPage.removeUser(sessionID);
	}

	public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp,
			int status) {
		processesPage.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
	}

	public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
		processesPage.updatePlantProcess(executionId, endTimestamp, status);
	}

	public void removePlantProcess(long executionId) {
		processesPage.removePlantProcess(executionId);
	}

	/**
	 * Posts the work with invokeLater, so a caller on any thread returns at once. Each message
	 * also refreshes the date label, so the shown date follows log activity.
	 */
	public void addMessage(final String msg) {
		Runnable runnable = new Runnable() {
			public void run() {
				FrameServer.this.viewLogPage.addMessage(msg);
				FrameServer.this.statusBar.setDateFormatted();
			}
		};
		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Applies one snapshot in a fixed order: counters and version, gui state, title, buttons,
	 * clearing on stop or disconnect, then user, log and process deltas, and last the remembered
	 * fields. Clearing comes before the deltas, so rows added in the same snapshot remain. For
	 * example, a snapshot with state 2 and one added user empties both tables and then shows that
	 * one user.
	 */
	@SuppressWarnings("unchecked")
	public void processCallbackObjectsServerElements(ICallbackObjectServerElements newServerState) {
		setServerVersion(newServerState.getServerVersion());
		setConnectionsSingleOpened(newServerState.getConnectionsSingleOpened());
		setConnectionsFullOpened(newServerState.getConnectionsFullOpened());
		setMaxConnectionsSingle(newServerState.getMaxConnectionsSingle());
		setMaxConnectionsFull(newServerState.getMaxConnectionsFull());
		this.enterpriseMode = newServerState.isEnterpriseMode();
		
		// Captured before any change, so the comparison uses the state shown before this snapshot.
		int currentState = guiState;
		boolean currentEnabledButtons = currentServerState.getEnableButtons();
		if(newServerState.getGuiState()!=currentState){
			guiState = newServerState.getGuiState();
			showState(newServerState.getGuiState());
		}
		setTitle(newServerState.getHostName(), newServerState.getPortNumber(), newServerState.getDbSID(), newServerState.getUser());
		// Buttons are touched only when the enable flag differs from the previous snapshot, and
		// the value used comes from the gui state, not from the flag. For example, if the flag
		// flips to true while the state is 2, the buttons are disabled.
		if(newServerState.getEnableButtons()!=currentEnabledButtons){
			boolean isStarted = newServerState.getGuiState()==0;
			enableButtons(isStarted);
		}
		// stopped or not connected: clear the displayed users and processes
		if(newServerState.getGuiState()==2 ||
				newServerState.getGuiState()==5){
			// The returned list is the live backing list of the table model, and removeUser
			// removes from that same list, so the loop walks a copy of it.
			ArrayList currentUsers = userPage.getUsers();
			if(currentUsers!=null){
				for(Iterator it = new ArrayList(currentUsers).iterator();it.hasNext();){
					UserUI user = (UserUI)it.next();
					removeUser(user.getSessionID());
				}
			}
			// Processes are cleared along with the users, so a stopped or disconnected server
			// shows empty tables.
			processesPage.removeAllProcesses();
		}
		// Each entry is handled by the first true flag in the order added, updated, removed. An
		// entry with none of these flags set is skipped.
		ArrayList updatedUsers = (ArrayList)newServerState.getUsers();
		if(updatedUsers!=null){
			for(Iterator it = updatedUsers.iterator();it.hasNext();){
				User user = (User)it.next();
				if(user.isAdded()){
					addUser(user.getUserUI().getName(), user.getUserUI().getSessionID(), user.getUserUI().isSingleTaskUser(), user.getUserUI().getWorkstation());
				} else if(user.isUpdated()){
					updateUser(user.getUserUI().getSessionID(), user.getUserUI().getWorkstation());
				} else if(user.isRemoved()){
					removeUser(user.getUserUI().getSessionID());
				} 
			}
		}
		// Each line goes through addMessage, so it is queued on its own and the order is kept.
		ArrayList updatedLogEntries = (ArrayList)newServerState.getLogs();
		if(updatedLogEntries!=null){
			for(Iterator it = updatedLogEntries.iterator();it.hasNext();){
				String logEntry = (String) it.next();
				addMessage(logEntry);
			}
			
		}
		// Process deltas follow the same added/updated/removed precedence as users and are matched
		// by execution id.
		ArrayList<PlantProcessSrv> updatedProcesses = (ArrayList)newServerState.getProcesses();
		if(updatedProcesses!=null){
			for(Iterator<PlantProcessSrv> it = updatedProcesses.iterator();it.hasNext();){
				PlantProcessSrv pps = it.next();
				PlantProcessUI pp = pps.getPlantProcessUI();
				if(pps.isAdded()){
					addPlantProcess(pp.getExecutionId(),
							pp.getPlant(),
							pp.getPlantProcessDescription(),
							pp.getStartTimestamp(),
							pp.getEndTimestamp(),
							pp.getStatus());
				} else if(pps.isUpdated()){
					updatePlantProcess(pp.getExecutionId(), pp.getEndTimestamp(), pp.getStatus());
				} else if(pps.isRemoved()){
					removePlantProcess(pp.getExecutionId());
				}
			}
		}
		// Counters and lists are not kept, so the next snapshot is compared only on these fields.
		this.currentServerState.setGuiState(newServerState.getGuiState());
		this.currentServerState.setHostName(newServerState.getHostName());
		this.currentServerState.setDbSID(newServerState.getDbSID());
		this.currentServerState.setUser(newServerState.getUser());
		this.currentServerState.setEnableButtons(newServerState.getEnableButtons());
	}

	/**
	 * Only the date label is refreshed; in local mode this asks the server manager for its date.
	 */
	public void updateUI() {
		statusBar.setDateFormatted();
	}
	/**
	 * With no manager (remote mode before attaching), a click cancels when connecting (state 4) or
	 * connects when not connected (state 5); other states do nothing. With a manager, the live
	 * state is read: a running server is stopped after confirmation, otherwise it is started. If
	 * stopServer throws, isStarted is still true, so the dialog uses the "stop" wording.
	 */
	private void btnAction_actionServer() {
		if (serverManager == null) {
			if (guiState == 4){
				consoleManager.cancel();
			} else if (guiState == 5){
				consoleManager.connect();
			}
			return;
		}
		cancelled = false;
		try {
			isStarted = serverManager.getServerState() == 0;
			if (isStarted) {
				if (confirmCloseServer()) {
					serverManager.stopServer();
				}
			} else {
				serverManager.startServer();
			}
			isStarted = !isStarted;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithDialog(this, ex, res.getString("msgError1") + SP + (isStarted ? res.getString("msgStop") : res.getString("msgStart")) + SP + res.getString("msgError2") + "!");
		}
	}
	
	private boolean autoStart = true;
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean getAutoStart() {
		return autoStart;
	}

	/**
	 * In debug mode a version "X" is stored as "X - DEBUG".
	 */
	public void setServerVersion(String serverVersion) {
		String dbg = ExceptionHandlerBase.isDebugWorkingMode()?" - DEBUG":"";
		this.serverVersion = serverVersion + dbg;
	}
	/**
	 * Sets a title with the version only. Because jbInit calls it, a failure is logged rather than
	 * aborting construction.
	 */
	private void setTitle() {
		try {
			setTitle(null, -1, null, null);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * The title is the app name, a localized label, " - " and the version. With a non-null host it
	 * also gets ":host:port:sid:user", for example "... - X:h:1099:s:u". With a null host the
	 * other three arguments are ignored.
	 */
	public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) {
		String appName = enterpriseMode?APP_NAME_EE:APP_NAME;
		String title = appName + SP + res.getString("titleServerVersion") + SP + "-" + SP + this.serverVersion;
		if (hostName != null) {
			title = title + ":" + hostName + ":" + portNumber + ":" + dbSID + ":" + dbUser;
		}
		super.setTitle(title);
	}

	public static boolean isRemoteServer() {
		return isRemoteServer;
	}

	/**
	 * Asks nothing and returns true unless the server reports state 0. It first asks about
	 * in-progress processes, and skips that question if the query failed; answering No there
	 * returns false without the second question. The connected-users answer then decides the
	 * result. An exception from hasConnectedUsers reaches the caller.
	 */
	private boolean confirmCloseServer() {
		boolean closeServer = true;
		int showState = serverManager.getServerState();
		if (showState == 0) {
			boolean hasInProgressProcesses = false;
			boolean hasErrors = false;
			try {
				hasInProgressProcesses = serverManager.hasInProgressProcesses();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgFailedRetrieveProces"));
				hasErrors = true;
			}
			if (hasInProgressProcesses && !hasErrors) {
				String appName = enterpriseMode?APP_NAME_EE:APP_NAME;
				closeServer = JOptionPane.showConfirmDialog(this, res.getString("msgAskCloseServer2"), appName, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				if (!closeServer) {
					return false;
				}
			}
			boolean hasConnectedUsers = serverManager.hasConnectedUsers();
			if (hasConnectedUsers) {
				String appName = enterpriseMode?APP_NAME_EE:APP_NAME;
				closeServer = JOptionPane.showConfirmDialog(this, res.getString("msgAskCloseServer1") + "\n" + res.getString("msgAskCloseServer12"), appName, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}
		}
		return closeServer;
	}

	/**
	 * Once this method gets past the early returns, closeConsole is true, so the window always
	 * ends with System.exit(0). The early returns are Cancel in the remote three-way dialog and a
	 * declined confirmation in local mode. Only stopping the server is optional.
	 */
	private boolean closeConsoleAndServer() {
        boolean closeServer = false;
        boolean closeConsole = false;
        if (isRemoteServer) {
			closeConsole = true;
			// States 4 and 5 mean no server is attached, so the console closes without asking
			// about the server.
			if (this.guiState != 4 && this.guiState != 5){
				int serverState = -1;
				try {
					// A failed query leaves -1, which counts as not running, so no question is
					// asked.
					serverState = serverManager.getServerState();
				} catch (Exception e) {
				}
				if(serverState==0){
					Object[] options = {res.getString("btnYes"), res.getString("btnNo"), res.getString("btnCancel")};
					String appName = enterpriseMode?APP_NAME_EE:APP_NAME;
					// No is the default button. Closing this dialog returns
					// JOptionPane.CLOSED_OPTION, which matches no case, so the server is left
					// running and the console still exits.
					switch (JOptionPane.showOptionDialog(this, res.getString("msgAskCloseAlsoServer"), appName, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1])) {
					case JOptionPane.YES_OPTION:
						closeServer = confirmCloseServer();
						break;
					case JOptionPane.NO_OPTION:
						closeServer = false;
						break;
					case JOptionPane.CANCEL_OPTION:
						return false;
					}
				} else {
					closeServer = false;
				}
			}
        } else {
            closeConsole = true;
            // Closing the local console is only allowed once the user confirms stopping the
            // server; declining keeps the window open.
            closeServer = confirmCloseServer();
            if (!closeServer) {
                return false;
            }
        }
        if (closeServer) {
            serverManager.stopServer();
        }
       
        if (closeConsole) {
            // References are dropped before exiting so the GC hint below has something to reclaim.
            frameServer = null;
            serverManager = null;
            userPage = null;
            viewLogPage = null;
            processesPage = null;
            ABSUtil.tryToRunGc(); // try to free some memory before exit.
            System.exit(0);
        }
        return true;
    }

	/**
	 * Events other than closing pass straight through. On closing, a local, non-debug console with
	 * key check on (or unreadable, including a null manager) first asks for confirmation. Then
	 * closeConsoleAndServer decides whether the window stays open or the JVM exits.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() != WindowEvent.WINDOW_CLOSING) {
			super.processWindowEvent(e);
			return;
		}
		if(e.getID()==WindowEvent.WINDOW_CLOSING){
			boolean keyCheck = true;
			try {
				keyCheck = this.serverManager.isKeyCheck();
			} catch (Exception ex) {
				keyCheck = true;
			}
			if (!ExceptionHandlerBase.isDebugWorkingMode() && !isRemoteServer && keyCheck) {
				// Option type 0 is YES_NO_OPTION, and OK_OPTION equals YES_OPTION, so only Yes
				// goes on.
				int op = JOptionPane.showConfirmDialog(this, res.getString("msgAre_you_sure_to_close"), this.res.getString("msgQuestion"), 0);
				if (op != JOptionPane.OK_OPTION) {
					return;
				}
			}
		}
		if (!closeConsoleAndServer()) {
			return;
		}
		super.processWindowEvent(e);
	}
	
	//Component initialization
	private void jbInit() throws Exception{
		setTitle();
		buttonTitles[0] = res.getString("lblStart");
		buttonTitles[1] = res.getString("lblClosing");
		buttonTitles[2] = res.getString("lblStop");
		buttonTitles[3] = res.getString("lblInitializing");
		
		statusBarTitles[0] = res.getString("lblStopped");
		statusBarTitles[1] = res.getString("lblClosing");
		statusBarTitles[2] = res.getString("lblStarted");
		statusBarTitles[3] = res.getString("lblInitializing");
		
		Image image = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
		this.setIconImage(image);
		
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		centerPane.setLayout(new BorderLayout());
		centerPane.add(jTabbedPane1, BorderLayout.CENTER);
		southPane.setLayout(new BorderLayout());
		rightPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		btnStopStart.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
				btnAction_actionServer();
			}
		});
		this.rightPane.add(btnStopStart);
		this.statusBar = new ABSServerStatusBar();
		southPane.add(statusBar, BorderLayout.CENTER);
		southPane.add(rightPane, BorderLayout.EAST);

		jTabbedPane1.addTab(this.userPage.getPageName(), userPage);
		jTabbedPane1.addTab(this.viewLogPage.getPageName(), viewLogPage);
		// When the flag is off the processes tab is not added, yet processesPage still receives
		// every call.
		if(ABSUtil.newSchedulingMechanism){
			jTabbedPane1.addTab(this.processesPage.getPageName(), processesPage);
		}
		contentPane.add(centerPane, BorderLayout.CENTER);
		contentPane.add(southPane, BorderLayout.SOUTH);
		
		// initialize controls
		enableButtons(false);
		// Only the local constructor has a manager at this point; in remote mode the state display
		// waits for a snapshot.
		if(serverManager!=null){
			showServerState();
		}
	}
	
	/**
	 * In remote mode this reads the live state and updates both the display and the buttons. In
	 * local mode it only marks the server as started and changes nothing on screen.
	 */
	public void showServerState(){
		if(serverManager==null){
			return;
		}
		if(isRemoteServer){
			isStarted = serverManager.getServerState() == 0;
			showState(serverManager.getServerState());
			enableButtons(isStarted);
		} else {
			isStarted = true;
		}
	}
	
	public void showStartedState() {
		statusBar.showStateStart();
		// The started state sets a fixed "Stop" label, while the stopped state below uses the
		// localized text.
		btnStopStart.setText("Stop");
	}

	public void showStoppedState() {
		if(serverManager!=null){
		}
		statusBar.showStateStop();
		btnStopStart.setText(res.getString("btnStart"));
	}

	public void showStateConnecting() {
		statusBar.showStateConnecting();
		// These button texts match what btnAction_actionServer does in states 4 and 5.
		btnStopStart.setText("Cancel");
	}

	public void showStateNotConnected() {
		statusBar.showStateNotConnected();
		btnStopStart.setText("Connect");
	}
	
	public void refreshFrameAfterAppServerCreation() {
	}

	/**
	 * The frame is clamped to the screen and then centered. For example, a 1920x1080 screen and an
	 * 800x600 frame give the location (560, 240).
	 */
	private void centerFrame() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * A one-row GridBag status bar holding the state label, single-task and full-task connection
	 * labels, the server date and a logo. It reads the outer res, serverManager and
	 * statusBarTitles.
	 */
	class ABSServerStatusBar extends JPanel {
		JLabel lblStarted = new JLabel("", JLabel.CENTER);
		JLabel connectionsSingleOpened = new JLabel();
		JLabel connectionsFullOpened = new JLabel();
		JLabel date = new JLabel("", JLabel.CENTER);
		JLabel absLogo = new JLabel();
		String strStatus = "";

		long maxConnectionsSingle = 0;
		long maxConnectionsFull = 0;

		long connectionsOpen = 0;
		long connectionsSingleOpen = 0;
		long connectionsFullOpen = 0;
		/**
		 * Preferred height in pixels shared by every label in the bar.
		 */
		private static final int HEIGHT = 21;
		private static final String leadingSpace = "  ";
		public ABSServerStatusBar() {
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void showStateConnecting(){
			lblStarted.setBackground(Color.yellow);
			strStatus = "Connecting";
			lblStarted.setText(strStatus);
		}
		
		public void showStateNotConnected(){
			lblStarted.setBackground(Color.gray);
			strStatus = "Not connected";
			lblStarted.setText(strStatus);
		}
		
		public void showStateStop() {
			lblStarted.setBackground(Color.gray);
			lblStarted.invalidate();
			strStatus = statusBarTitles[0];
			lblStarted.setText(strStatus);
		}

		public void showStateStart() {
			lblStarted.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
			lblStarted.setForeground(Color.white);
			lblStarted.invalidate();
			strStatus = statusBarTitles[2];
			lblStarted.setText(strStatus);
		}

		/**
		 * Each setter rebuilds its label from both the count and the max field, so the order of
		 * count and max calls doesn't matter. For example, 3 open with a max of 10 shows "
		 * <single> <users> 3/10".
		 */
		public void setConnectionsSingleOpened(long openedConnections) {
			this.connectionsSingleOpen = openedConnections;
			setConnectionsOpen(openedConnections);
			setText(connectionsSingleOpened, getConnectionsMessage(this.connectionsSingleOpen, this.maxConnectionsSingle, false));
		}

		public void setConnectionsFullOpened(long openedConnections) {
			this.connectionsFullOpen = openedConnections;
			setConnectionsOpen(openedConnections);
			setText(connectionsFullOpened, getConnectionsMessage(this.connectionsFullOpen, this.maxConnectionsFull, true));
		}

		public void setMaxConnectionsSingle(long maxConnectionsSingle) {
			this.maxConnectionsSingle = maxConnectionsSingle;
			setText(connectionsSingleOpened, getConnectionsMessage(this.connectionsSingleOpen, maxConnectionsSingle, false));
		}

		public void setMaxConnectionsFull(long maxConnectionsFull) {
			this.maxConnectionsFull = maxConnectionsFull;
			setText(connectionsFullOpened, getConnectionsMessage(this.connectionsFullOpen, maxConnectionsFull, true));
		}

		public long getConnectionsSingleOpened() {
			return Long.parseLong(connectionsSingleOpened.getText());
		}

		public long getConnectionsFullOpened() {
			return Long.parseLong(connectionsFullOpened.getText());
		}

		public long getMaxConnectionsSingle() {
			return this.maxConnectionsSingle;
		}

		public long getMaxConnectionsFull() {
			return this.maxConnectionsFull;
		}

		/**
		 * The two connection labels get weight 1.0 and take any extra width. The logo's gridwidth
		 * of 0 equals GridBagConstraints.REMAINDER, so it ends the row. Every cell adds 50 pixels
		 * of ipadx to its preferred width.
		 */
		public void jbInit() throws Exception {
			setCommonFeatures(lblStarted, 40, strStatus);
			// Must be opaque, or the background colors set by the showState methods would not be
			// painted.
			lblStarted.setOpaque(true);
			setCommonFeatures(connectionsSingleOpened, 120, getConnectionsMessage(0, 0, false));
			setCommonFeatures(connectionsFullOpened, 120, getConnectionsMessage(0, 0, true));			
			setCommonFeatures(date, 90, getDateFormatted());			
			absLogo.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 12));
			absLogo.setForeground(Color.black);
			absLogo.setBorder(BorderFactory.createLoweredBevelBorder());
			absLogo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Statusbar.png"));
			absLogo.setPreferredSize(new java.awt.Dimension(40, 21));
			absLogo.setHorizontalAlignment(SwingConstants.CENTER);
			
			setLayout(new GridBagLayout());
			setMaximumSize(new Dimension(800, 40));
			add(lblStarted, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 50, 0));
			add(connectionsSingleOpened, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 50, 0));
			add(connectionsFullOpened, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 50, 0));
			add(date, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 50, 0));
			add(absLogo, new GridBagConstraints(4, 0, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 50, 0));
		}

		private void setCommonFeatures(JLabel label, int width, String msg) {
			label.setBackground(UIManager.getColor("ScrollBar.track"));
			label.setForeground(Color.black);
			label.setBorder(BorderFactory.createLoweredBevelBorder());
			label.setPreferredSize(new java.awt.Dimension(width, HEIGHT));
			setText(label, msg);
		}

		/**
		 * Every label text gets the two-space prefix, so label text never equals the bare message.
		 */
		private void setText(JLabel label, String msg) {
			label.setText(leadingSpace + msg);
		}
		
		/**
		 * Uses the server's date when the manager answers. A failure, including a null manager in
		 * remote mode before attaching, falls back to the local current time. The week number
		 * follows the default-locale Calendar rules.
		 */
		private String getDateFormatted() {
			Date dateOfServer = null;
			Calendar cal = Calendar.getInstance();
			try {
				dateOfServer = serverManager.getDateOfServer();
				cal.clear();
				cal.setTime(dateOfServer);
			} catch (Exception e){
				dateOfServer = cal.getTime();
			}
			return DateFormat.getDateInstance().format(dateOfServer) + "   "+res.getString("msgWeek")+" "+String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
		}

		public void setDateFormatted() {
			setText(this.date, getDateFormatted());	
		}

		/**
		 * Builds "<type> <users> open/max"; the type word is the full-task text when the flag is
		 * true and the single-task text otherwise.
		 */
		private String getConnectionsMessage(long openedConnections, long maxConnections, boolean fullTaskUserMessage) {
			String typeUser;
			if (fullTaskUserMessage) {
				typeUser = res.getString("msgFullTask");
			} else {
				typeUser = res.getString("msgSingleTask");
			}
			return typeUser + " " + res.getString("msgUsers") + " " + openedConnections + "/" + maxConnections;
		}

		public long getConnectionsOpen() {
			return this.connectionsOpen;
		}

		public void setConnectionsOpen(long connectionsOpen) {
			this.connectionsOpen = connectionsOpen;
		}
	}

	private JPanel centerPane = new JPanel();
	private JPanel southPane = new JPanel();
	private JPanel rightPane = new JPanel();
	private JButton btnStopStart = new JButton("");
	private JTabbedPane jTabbedPane1 = new JTabbedPane();
	/**
	 * Field initializers run in textual order, so res, declared above, is already loaded when
	 * these page constructors call res.getString.
	 */
	private ServerPage1Users userPage = new ServerPage1Users();
	private ServerPage2ViewLog viewLogPage = new ServerPage2ViewLog();
	private ServerPage3Processes processesPage = new ServerPage3Processes();
	private static boolean isRemoteServer = false;
	private boolean enterpriseMode;
	
	private IServerMgr serverManager;
	
	/**
	 * Users tab: a read-only table of sessions plus refresh, disconnect and admin-tool buttons. It
	 * keeps its own manager reference, and while that is null the refresh and disconnect actions
	 * do nothing.
	 */
	class ServerPage1Users extends JPanel {

		private JABSServerTable gridUsers;
		private ABServerUsersTableModel tableModelServer;
		private JScrollPane centerPane;
		private JPanel eastPane;
		private JPanel topPane;
		private JPanel contentPane;
		private	final static int sessionColumnIndex = 0;
		private JButton btnRefresh;
		private JButton btnDisconnect;
		private JButton btnAdminTool;
		private IServerMgr serverManager;
		
		public ServerPage1Users() {
			this.btnRefresh = new JButton(res.getString("btnRefresh"));
			this.btnDisconnect = new JButton(res.getString("btnDisconnect"));
			this.btnAdminTool = new JButton(res.getString("btnAdminTool"));
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public ArrayList getUsers(){
			return tableModelServer.arrayValues;
		}
		
		public String getPageName(){
			return res.getString("titleUsers");
		}
		
		public void addUser(String userName, long sessionID, boolean isSingleTask, String stationName) {
			tableModelServer.addUser(userName, sessionID, isSingleTask, stationName);
		}
		
		public void updateUser(long sessionID, String stationName) {
			tableModelServer.updateUser(sessionID, stationName);
		}
		
		public void removeUser(long sessionID) {
			tableModelServer.removeUser(sessionID);
		}

		public void setServerManager(IServerMgr serverMgr) {
			this.serverManager = serverMgr;
		}

		public void btnRefresh_actionPerformed() {
			if (serverManager == null) {
				return;
			}
			try {
				this.serverManager.refresh();
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithDialog(FrameServer.frameServer, e, res.getString("msgRefreshFailed2"));
			}
		}

		/**
		 * The button is enabled only while a row is selected (see JABSServerTable). Any failure,
		 * including a row that has vanished, is shown in a dialog.
		 */
		public void btnDisconnect_actionPerformed() {
			if (serverManager == null) {
				return;
			}
			try {
				// Column 0 holds the session ID boxed as a Long by the model's getValueAt.
				long sessionID =  ((Long) gridUsers.getValueAt(gridUsers.getSelectedRow(), sessionColumnIndex)).longValue(); 
				serverManager.disconnect(sessionID);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithDialog(FrameServer.frameServer, e, res.getString("msgRefreshFailed2"));
			}
		}

		public void btnDisconnect_enable(boolean enable) {
			this.btnDisconnect.setEnabled(enable);
		}

		/**
		 * Opens the admin dialog with the credentials stored by setSIDUserNamePassword; unlike the
		 * other actions it doesn't need a manager.
		 */
		public void btnAdminTool_actionPerformed() {//connessione a db per creazione utente
			try {
				new DlgAdminTool(FrameServer.frameServer, FrameServer.this.dbSID, FrameServer.this.dbUser, FrameServer.this.dbPassword, FrameServer.this.dbServerName);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithDialog(FrameServer.frameServer, e, res.getString("msgFailConnect"));
			}
		}

		/**
		 * The table is built inside the scroll pane and then fetched back from the viewport to
		 * reach its model. The widths below limit the session and type columns.
		 */
		private void jbInit() {
			this.contentPane = this;
			this.centerPane = new JScrollPane(new JABSServerTable(new ABServerUsersTableModel()));
			this.centerPane.getViewport().setBackground(Color.white);
			gridUsers = (JABSServerTable) centerPane.getViewport().getComponent(0);
			this.tableModelServer = (ABServerUsersTableModel) gridUsers.getModel();
			gridUsers.setBackground(Color.white);
			gridUsers.setBorder(BorderFactory.createEtchedBorder());
			gridUsers.setGridColor(Color.black);
			gridUsers.setPreferredScrollableViewportSize(new Dimension(250, 70));
			centerPane.setViewportView(gridUsers);

			this.eastPane = new JPanel();
			this.eastPane.setLayout(new VerticalFlowLayout());

			this.topPane = new JPanel();
			topPane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 5, 5, true, true));

			this.btnRefresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					btnRefresh_actionPerformed();
				}
			});
			this.btnDisconnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					btnDisconnect_actionPerformed();
				}
			});
			this.btnAdminTool.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					btnAdminTool_actionPerformed();
				}
			});
			
			topPane.add(this.btnRefresh);
			topPane.add(this.btnDisconnect);
			topPane.add(this.btnAdminTool);
			// Starts disabled; after this, only the table's selection listener turns it on or off.
			this.btnDisconnect.setEnabled(false);

			eastPane.add(topPane, 0);

			contentPane.setLayout(new BorderLayout());
			contentPane.add(centerPane, BorderLayout.CENTER);
			contentPane.add(eastPane, BorderLayout.EAST);
			TableColumnModel cm = gridUsers.getTableHeader().getColumnModel();
			cm.getColumn(0).setMinWidth(10);
			cm.getColumn(0).setMaxWidth(100);
			cm.getColumn(0).setPreferredWidth(55);
			cm.getColumn(2).setMinWidth(10);
			cm.getColumn(2).setMaxWidth(120);
			cm.getColumn(2).setPreferredWidth(90);
		}

		/**
		 * Only refresh follows server state; disconnect follows table selection instead.
		 */
		public void enableButtons(boolean enable) {
			if(this.btnRefresh!=null){
				this.btnRefresh.setEnabled(enable);
			}
		}
	}

	/**
	 * After each selection change, disconnect is enabled only when the table has rows and one is
	 * selected. The page is found three parents up (viewport, scroll pane, page); if the table
	 * sits anywhere else, the cast fails and the exception is swallowed.
	 */
	class JABSServerTable extends JTable {
		public JABSServerTable(TableModel tm) {
			super(tm);
		}
		public void valueChanged(ListSelectionEvent e) {
			super.valueChanged(e);
			try {
				ServerPage1Users userPage = (ServerPage1Users) this.getParent().getParent().getParent();
				boolean enable = (getRowCount() == 0) ? false : (getSelectedRow() >= 0);
				userPage.btnDisconnect_enable(enable);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The modifying methods are synchronized on the model, and each fires a full data-changed
	 * event, so the table redraws every row.
	 */
	class ABServerUsersTableModel extends AbstractTableModel {
		private String[] columns = {"Session", "User", "Type", "Station"};
		private ArrayList<UserUI> arrayValues = new ArrayList<UserUI>(10);
		public ABServerUsersTableModel() {
			// Column titles come from the localized keys titleColumn0 to titleColumn3.
			for(int i = 0; i < 4; i++){
				columns[i] = res.getString("titleColumn" + i);
			}
		}
		public synchronized void addUser(String userName, long sessionID, boolean isSingleTask, String stationName) {
			arrayValues.add(new UserUI(userName, sessionID, isSingleTask, stationName));
			fireTableDataChanged();
		}
		
		/**
		 * Only the first row with the session ID changes. An unknown ID changes nothing and fires
		 * no event.
		 */
		public synchronized void updateUser(long sessionID, String stationName) {
			for (int i = 0; i < arrayValues.size(); i++) {
				UserUI user = arrayValues.get(i);
				if (user.getSessionID() == sessionID) {
					user.setWorkstation(stationName);
					fireTableDataChanged();
					break;
				}
			}
		}
		
		/**
		 * Removes at most one matching row, but fires the event even when no row matched.
		 */
		public synchronized void removeUser(long sessionID) {
			for (int i = 0; i < arrayValues.size(); i++) {
				UserUI user = arrayValues.get(i);
				if (user.getSessionID() == sessionID) {
					arrayValues.remove(i);
					break;
				}
			}
			fireTableDataChanged();
		}

		
		public int getRowCount() {
			return arrayValues.size();
		}

		public int getColumnCount() {
			return columns.length;
		}
				
		public String getColumnName(int columnIndex) {
			return columns[columnIndex];
		}
	
		public Object getValueAt(int rowIndex, int columnIndex) {
			// An empty list gives null for any cell instead of an index error.
			if (arrayValues.size() == 0) {
				return null;
			}
			UserUI user = arrayValues.get(rowIndex);
			switch (columnIndex) {
				case 0 :
					return user.getSessionID();
				case 1 :
					return user.getName();
				case 2 :
					return user.isSingleTaskUser()?res.getString("msgSingleTask"):res.getString("msgFullTask");
				case 3 :
					return user.getWorkstation();
			}
			return null;
		}
	
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
	
	/**
	 * Log tab: a read-only text area that keeps only the newest lines.
	 */
	class ServerPage2ViewLog extends JScrollPane {
		private JTextArea jTextArea;
		public ServerPage2ViewLog() {
			super(new JTextArea(10, 60));
			jTextArea = (JTextArea) super.getViewport().getComponent(0);
			// alternateColor is declared below, but field initializers run right after super(...),
			// so it is already set here.
			jTextArea.setBackground(alternateColor);
			jTextArea.setEditable(false);
			super.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			super.getViewport().setPreferredSize(new Dimension(500, 300));
		}
		
		public String getPageName(){
			return res.getString("titleViewLog");
		}
		
		/**
		 * The loop keeps getLineCount() below 30. A trailing newline adds an empty last line, so
		 * at most 28 messages stay visible.
		 */
		private int MAXLINES = 30;
		private Color alternateColor = new Color(255, 255, 239);

		/**
		 * Appends "<date time> <msg>" through the event-thread helper and then trims the oldest
		 * lines. The scroll target uses the height read before dispatch.
		 */
		public synchronized void addMessage(final String msg) {
			try {
				final int height = super.getHeight();
				ABSUtil.executeOnEventDispatchThread(new Runnable() {
		            public void run() {
						try {
							Document doc = jTextArea.getDocument();
							doc.insertString(doc.getLength(), ABSUtil.getDateTime() + " " + msg + "\n", null);
							// drop the oldest lines to keep the log bounded
							while (jTextArea.getLineCount() >= MAXLINES) {
								int begin = jTextArea.getLineStartOffset(0);
								int end = jTextArea.getLineEndOffset(0);
								jTextArea.replaceRange(null, begin, end);
							}
							jTextArea.scrollRectToVisible(new Rectangle(0, height - 2, 1, 1));
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
		        });
			} catch (InvocationTargetException | InterruptedException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set in init and cleared on close; getInstance returns it and the user page's dialogs use it
	 * as their parent.
	 */
	private static FrameServer frameServer;
}
