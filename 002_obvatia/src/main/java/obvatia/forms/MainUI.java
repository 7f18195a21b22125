/*
 * Entry point of the server GUI. main sets a sort property and builds the instance, whose
 * constructor reads the install-folder argument, sets up folders, the error log, a splash screen
 * and the property file, opens FrameServer and then calls connect. connect reloads the properties
 * and starts ThreadConnect, which keeps trying getServerManager until it succeeds, the user
 * cancels or the configured delay runs out, and then reports through connectFinished. The server
 * manager is created lazily: it is a dynamic IServerMgr proxy whose calls go through
 * RemoteBridgeProxy back to invoke on this object, which passes them to the remote bridge. State
 * shared through static fields (serverManager, remoteBridge, frameServer, props, thisObj) means
 * props and thisObj must be set before the manager is first requested.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionEnum;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IRemoteBridgeClientInvoker;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.ProxyServerUI;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.naming.NamingException;
import javax.swing.JOptionPane;

public class MainUI implements IRemoteBridgeClientInvoker
{
    ABSResourceBundle res;
    private static final String propertyFileName = "absserver.properties";
    /**
     * Pause between connection attempts: 2 × 10 sleeps of 500 ms give 10 s.
     */
    private static final int secsToWait = 10;
    ABSFolders folders = new ABSFolders();
    /**
     * Stays null until initializeServerManager runs, and setServerManager can replace it.
     */
    static IServerMgr serverManager = null;
    static IRemoteBridge remoteBridge;
    static CallbackThreadFrameServer callbackThreadFrameServer = null;
    
    ProxyServerUI serverUI;
    /**
     * Set first in the constructor. It is the invoker handed to every proxy built by
     * getServerMgrProxy and getCallbackManagerProxy.
     */
    static MainUI thisObj;
    /**
     * connect sets this to false before it starts the retry thread. cancel sets it to true, and
     * the retry loop checks it while waiting.
     */
    boolean cancelled=true;
    int delaySeconds;
    static FrameServer frameServer = null;
    static ABSProperties props = null;
    
    /** Creates a new instance of MainUI */
    public MainUI(String[] args)
    {
        thisObj = this;
        String installFolder = null;
        StartScreen splashScreen = null;
        try
        {
            ServerPropertiesImpl.getInstance();
            if(args != null)
            {
                for(int arg = 0; arg < args.length; arg++) 
                {
                    // Accepts four spellings, with any letter case. The next argument is the
                    // install folder, as in "-I /srv/app". A flag with no following argument shows
                    // the usage dialog, which exits.
                    if(args[arg].equalsIgnoreCase("-Install") || args[arg].equalsIgnoreCase("/Install") || args[arg].equalsIgnoreCase("-I") || args[arg].equalsIgnoreCase("/I")) 
                    {
                        if(args.length > arg + 1) 
                        {
                            // The pre-increment consumes the folder, so the loop does not read it
                            // as an option.
                            installFolder = args[++arg];
                        }
                        else
                        {
                            showHelpUsage();
                        }
                    }
                }
            }
            
            // Must come before the log setup, because the log folder comes from these folder
            // settings.
            initWorkingFolders(installFolder);
            ExceptionHandlerServer.setLogFileName(folders.getLogFolder(), "ServerGUIErrorLog");
            ServerMgr.initUI(true);
            splashScreen = new StartScreen();
            splashScreen.setVisible(true);
            splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Startup error dialogs take the splash screen as their parent until FrameServer
            // replaces it below.
            ExceptionHandlerServer.setMainFrameServer(splashScreen);
            props = new ABSProperties();
            props.load(getPropertyFileName());
        }
        catch(Exception ex)
        {
            // splashScreen may still be null here if the failure came before it was created. Any
            // startup failure exits with status 0.
            ExceptionHandlerServer.handleWithDialog(splashScreen, ex, "Cannot start Server GUI");
            System.exit(0);
        }
        
        
        try
        {
            frameServer = new FrameServer(this,null);
            serverUI = new ProxyServerUI(frameServer);
            frameServer.setSIDUserNamePassword(props.getProperty("DBSID"), props.getProperty("DBUser"), props.getProperty("DBPassword"), props.getProperty("DBServerName"));
            frameServer.setVisible(true);
            ExceptionHandlerServer.setMainFrameServer(frameServer);
            ExceptionHandlerBase.setWorkingMode(1);
        
            splashScreen.setVisible(false);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithDialog(splashScreen, ex, "Cannot start Server GUI");
            System.exit(0);
        }
        try
        {
            // A failure here is only logged and the window stays open.
            connect();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
    }
    
    public void connectFinished(boolean connected)
    {
        if(connected)
        {
            // State codes as used here: 4 while connecting, 5 on failure or cancel, 6 on success.
            serverUI.showState(6);
            try
            {
                // The title is set only when the manager exists and reports state 2.
                if(serverManager != null && serverManager.getServerState() == 2)
                {
                    int portNumber = 1099;
                    // A non-numeric NSPort is logged and the default 1099 is kept.
                    try {portNumber = Integer.parseInt(props.getProperty("NSPort", "1099"));}
                    catch (NumberFormatException ex){ExceptionHandlerServer.handleWithLogOnly(ex, "");}
                    serverUI.setTitle(props.getProperty("NSHost","localhost"),portNumber,serverManager.getDBSid(),serverManager.getDBUser());
                }
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        else
        {
            serverUI.addMessage("Server does not respond. Check for errors.");
            serverUI.showState(5);
        }
    }
    
    public void connect()
    {
        try
        {
            // Clearing before reloading means keys removed from the file do not survive, so edits
            // take effect on the next connect. A non-numeric Delay ends here with state 5 and no
            // thread.
            props.clear();
            props.load(getPropertyFileName());
            delaySeconds = Integer.parseInt(props.getProperty("Delay","0"));
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            cancelled = true;
            serverUI.showState(5);
            return;
        }
        
        cancelled = false;
        serverUI.showState(4);
        ThreadConnect thread = new ThreadConnect();
        thread.start();
    }
    
    public void cancel()
    {
        cancelled = true;
    }
    
    class ThreadConnect extends Thread
    {
        int maxAttempts = 1;
        boolean connected = false;
        public ThreadConnect()
        {
            // one attempt per secsToWait seconds of the configured delay
            if(delaySeconds == 0) maxAttempts = 1;
            else maxAttempts = delaySeconds/secsToWait + 1;
        }
        
        public void run()
        {
            Calendar cal = Calendar.getInstance();
            // Deadline = now + Delay seconds.
            cal.add(Calendar.SECOND,delaySeconds);
            Date timeEnd = cal.getTime();
            
            for(int attempt = 0; !connected && attempt < maxAttempts; )
            {
                connected = false;
                Date timeNow = new Date();
                // The first attempt always runs. Later attempts stop once the deadline has passed,
                // even if attempts remain.
                if(timeNow.after(timeEnd) && attempt > 0) break;
                ++attempt;
                try
                {
                    // Lazily builds the bridge, proxy and callback thread on first success. Any
                    // exception counts as a failed attempt.
                    getServerManager();
                    frameServer.showServerState();
                    connected = true;
                }
                catch(Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                // No wait follows the last attempt.
                if(!connected && attempt < maxAttempts)
                {
                    try
                    {
                        serverUI.addMessage("Server does not(yet) respond, Automatic Retry");
                        int seconds = secsToWait;
                        // Checks cancelled before and after each 500 ms sleep, so a cancel takes
                        // effect within half a second. A cancel returns without calling
                        // connectFinished.
                        for(int s=0; s < 2*seconds; s++)
                        {
                            if(cancelled)
                            {
                                serverUI.addMessage("Retry cancelled");
                                serverUI.showState(5);
                                return;
                            }
                            Thread.sleep(500);
                            if(cancelled)
                            {
                                serverUI.addMessage("Retry cancelled");
                                serverUI.showState(5);
                                return;
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // An interrupted sleep is printed and the loop moves on to the next
                        // attempt.
                        ex.printStackTrace();
                    }
                }
            }
            // Runs on this worker thread, not on the Swing event thread.
            connectFinished(connected);
        }
    }
    
    private void initWorkingFolders(String installFolder) throws Exception
    {
        folders.initFolderSettings();
        // Default settings are applied first, and then the install folder overrides them.
        if(installFolder != null)
        {
            folders.initFolderSettings(installFolder);
        }
    }
    
    private String getPropertyFileName()
    {
        // The file name is appended directly, so the config folder string must end with its
        // separator.
        return folders.getConfigFolder() + propertyFileName;
    }
    
    /** Showing help usage parameter. */
    private void showHelpUsage()
    {
        if(res == null) res = ABSResourceBundle.getBundle("FrameServer_Res");
        String usage = res.getString("msgHelp0") + ": java " + VersionEnum.SERVER_IMPL.getClassToInstantiate() + " <" + res.getString("msgHelp1") + ">\n"
        + "-i or -Install." + res.getString("msgHelp2") + " -I /k:/sever/lib -install " + res.getString("msgHelp3") + "\n"
        + "-h or -Help -" + res.getString("msgHelp4");
        JOptionPane.showMessageDialog(null, usage);
        // The process ends after the dialog is closed.
        System.exit(0);
    }
    
    /**
     * synchronized, so concurrent first calls from different threads run the initialization only
     * once.
     */
    public static synchronized IServerMgr getServerManager() throws RemoteException, NamingException
    {
        if(serverManager == null) initializeServerManager();
        return serverManager;
    }
    
    public static void setServerManager(IServerMgr aServerManager)
    {
        serverManager = aServerManager;
        // frameServer must already exist, or this call fails.
        frameServer.setServerManager(serverManager);
    }
    
    private static void initializeServerManager() throws RemoteException, NamingException
    {
        // Unlike connectFinished, this uses no localhost default for NSHost, and a bad NSPort
        // throws NumberFormatException to the caller.
        remoteBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(
                true,
                props.getProperty("NSHost"),
                Integer.parseInt(props.getProperty("NSPort","1099")));
        
        serverManager = getServerMgrProxy();
        
        frameServer.setServerManager(serverManager);
        // The callback identifier is the current time in milliseconds, written as a decimal
        // string.
        String callBackObjectServerIdentifier = new Long(System.currentTimeMillis()).toString();
        callbackThreadFrameServer = new CallbackThreadFrameServer(callBackObjectServerIdentifier, frameServer);
        
        callbackThreadFrameServer.start();
        frameServer.setCallbackThreadFrameServer(callbackThreadFrameServer);
    }
    
    public String getLookupServer(Properties props)
    {
        
        String host = (props.getProperty("NSHost" )==null) ? "localhost" : props.getProperty("NSHost");
        String strLookup = "rmi://" + host + ":" + props.getProperty("NSPort", "1099") + "/ServerManager";
        props = null;
        return strLookup;
    }
    
    public String getServerName() throws Exception
    {
        ABSProperties props = null;
        String host = null;
        try
        {
            props = new ABSProperties();
           
            // Reads the file again on each call, and load failures propagate. For example, NSHost
            // "srv" with no port gives "srv:1099".
            props.load(getPropertyFileName());
            host = (props.getProperty("NSHost" )==null) ? "localhost" : props.getProperty("NSHost");
            host += ":" + props.getProperty("NSPort", "1099");
        }
        finally
        {
            props = null;
        }
        return host;
    }
    
    public static void main(String[] args)
    {
        // Makes object sorts use the legacy merge sort instead of TimSort, which does not throw
        // when a comparator breaks the ordering contract.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        new MainUI(args);
    }
    
    public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception
    {
        try
        {
            // Every call on the IServerMgr and ICallbackManager proxies ends up here and is
            // forwarded to the remote bridge. Any Throwable is printed and rethrown unchanged.
            return remoteBridge.invoke(invocation);
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    public static IServerMgr getServerMgrProxy() throws RemoteException
    {
        System.out.println("Creating proxy for : " + IServerMgr.class.getSimpleName());
        // Builds a new proxy on each call. Its method calls go through RemoteBridgeProxy to invoke
        // on thisObj.
        return (IServerMgr)Proxy.newProxyInstance(IServerMgr.class.getClassLoader(), new Class[]{IServerMgr.class},new RemoteBridgeProxy(IServerMgr.class,thisObj));
    }
    public static ICallbackManager getCallbackManagerProxy() throws RemoteException
    {
        System.out.println("Creating proxy for : " + ICallbackManager.class.getSimpleName());
        return (ICallbackManager)Proxy.newProxyInstance(ICallbackManager.class.getClassLoader(), new Class[]{ICallbackManager.class},new RemoteBridgeProxy(ICallbackManager.class,thisObj));
    }
}
