/*
 * Mirrors the progress of one remote process, identified by a CallbackObject, into a local
 * IProgressListener. The constructor registers the callback object with CallbackManagerLocal, and
 * run removes it there in its finally block. Each pass of run forwards local cancel and end
 * requests, fetches an update, and handles type 99 by resetting the message index and fetching
 * again. It then copies the state, bar counts and new messages to the listener and waits two
 * seconds. Calls go to the injected manager or to AppServer's when none was given, except that
 * cancel uses MainUI's proxy when a manager was given. forSynchronize performs a single
 * fetch-and-apply pass.
 */
package obvatia.callback.server;

import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackManagerLocal;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackObjectUpdate;
import obvatia.callback.ICallbackManager;
import obvatia.forms.MainUI;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.IProgressListener;
import obvatia.util.JGenerationProgress;
import obvatia.util.JModalGenerationProgress;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class CallbackThreadServer extends Thread
{
	/**
	 * Supplies the reconnect message texts.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	private CallbackObject myCallbackObject;
	private IProgressListener myProgressListener;	
	boolean keepAlive = true;
	private String stackTrace = null;
	/**
	 * Counts the messages already shown. It is passed to the manager and to getMessages so that
	 * only newer messages are appended, and it is reset to 0 on reconnect.
	 */
	private int previousIdxMessages = 0;
	/**
	 * Holds a single " " entry, which is appended to progress windows once when the remote process
	 * starts.
	 */
	private ArrayList<String> emptyList = new ArrayList<String>();
	private ICallbackManager callbackManager = null;
	/**
	 * When true, the loop waits on myCallbackObject, so a notify on that object cuts the
	 * two-second pause short; otherwise the loop sleeps.
	 */
	private boolean notifier = false;
	
	public CallbackThreadServer(IProgressListener aProgressListener, 
								CallbackObject aCallbackObject,
								boolean notifier,
								ICallbackManager callbackManager
								)
	{
		super();
		// The creation-time stack trace is added to the log entry written when the retries run
		// out.
		this.stackTrace = ABSUtil.getPrintStackTrace(-1, -1);
		this.myCallbackObject = aCallbackObject;
		this.callbackManager = callbackManager;
		// In the shown code, the only removal from CallbackManagerLocal is in run's finally block.
		CallbackManagerLocal.getInstance().addCallbackObject(aCallbackObject);
		this.myProgressListener = aProgressListener;
		this.notifier = notifier;
		this.emptyList.add(" ");
	}

	
	public void forSynchronize()
	{		
		try
		{
			CallbackObjectUpdate remoteCallbackObjectUpdate = null;
			remoteCallbackObjectUpdate = getRemoteCallbackObjectUpdate();
			// type 99: the client has to reconnect
			if (remoteCallbackObjectUpdate != null && remoteCallbackObjectUpdate.getType() == 99){
				clientReconnected();
				remoteCallbackObjectUpdate = getRemoteCallbackObjectUpdate();
			}
			synchronizeWithRemote(remoteCallbackObjectUpdate);
		}catch(Exception e)
		{
			ExceptionHandler.handleWithDialog(e, "Unable to generate callback thread");
		}
	}
	
	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		CallbackObjectUpdate remoteCallbackObjectUpdate = null;
		int retries = 0; 
		try
		{
			// shouldTerminate returns false for a null update, so the loop continues until the
			// remote side reports the process ended or keepAlive is cleared.
			while (keepAlive && !shouldTerminate(remoteCallbackObjectUpdate))
			{
				// These local flags are checked on every pass, so while one holds, the cancel or
				// end request is sent to the manager again on each pass.
				if(myProgressListener.isProcessCancelled()){
					cancelCallbackObject();
				}
				if (myProgressListener.isProcessEnded()){
					endCallbackObject();
				}
				remoteCallbackObjectUpdate =  getRemoteCallbackObjectUpdate();
				// type 99: the client has to reconnect
				if (remoteCallbackObjectUpdate != null && remoteCallbackObjectUpdate.getType() == 99){
					clientReconnected();
					// Fetches again with the index reset to 0, so messages are requested from the
					// start.
					remoteCallbackObjectUpdate = getRemoteCallbackObjectUpdate();
				} 				
				synchronizeWithRemote(remoteCallbackObjectUpdate);
				
				if (notifier)
				{
					synchronized (myCallbackObject)
					{
						myCallbackObject.wait(2000);
					}
				}
				
				else
				{
					Thread.sleep(2000);
				}
				// retries counts null updates across all passes and is never reset. Starting at 0,
				// the 21st null update finds retries == 20, removes the remote object, logs the
				// creation trace and stops the loop.
				if(remoteCallbackObjectUpdate == null)
				{
					if(retries == 20){
						removeCallbackObject();
						ExceptionHandler.addToLog("Unable to fetch remoteCallbackObjectUpdate for object " + myCallbackObject.getIdentifier() + " " + stackTrace);
						keepAlive = false;
					}
					retries++;
				}
			}
			// After the loop ends, the last update is applied once more so the listener sees the
			// final state.
			removeCallbackObject();
			synchronizeWithRemote(remoteCallbackObjectUpdate);
					
		} catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, "Unable to generate callback thread");
		}finally
		{
			// The local registration is dropped even when the loop failed with an exception.
			CallbackManagerLocal.getInstance().removeCallbackObject(myCallbackObject.getIdentifier());
		}
	}
	
	private void cancelCallbackObject() throws Exception
	{
		if (callbackManager != null){
			MainUI.getCallbackManagerProxy().cancelCallbackObject(myCallbackObject.getIdentifier());
		}else
			AppServer.getInstance().getCallbackManager().cancelCallbackObject(myCallbackObject.getIdentifier());

	}

	private void clientReconnected()
	{
		previousIdxMessages = 0;
		try
		{
			// Only the two window types get the reconnect text and reset the reconnected flag. For
			// other listeners the flag stays set and is sent with later fetches.
			if (myProgressListener instanceof JGenerationProgress || myProgressListener instanceof JModalGenerationProgress)
			{
				myProgressListener.appendMessagesToWindow(getReconnectMessages());
				myCallbackObject.setReconnected(false);
			} 
		}catch(RemoteException e)
		{
			ExceptionHandler.handleWithLogOnly(e,"");
		}
		
	}


	private ArrayList getReconnectMessages() throws RemoteException
	{
		ArrayList messages = new ArrayList();
		// Built from two bundle strings around the application server's name and port joined as
		// name:port.
		String msg = "^\n" + res.getString("msgReconnectedTo") + " " + 
							ProxyAppServer.getInstance().getApplicationServerName() + 
							":" + ProxyAppServer.getInstance().getApplicationServerPort()
							+ "." + " " + res.getString("msgRetryingOperation") + "\n";
		messages.add(msg);
		return messages;
	}

	private void endCallbackObject() throws Exception
	{
		if (callbackManager != null){
			callbackManager.endCallbackObject(myCallbackObject.getIdentifier());
		}else
			AppServer.getInstance().getCallbackManager().endCallbackObject(myCallbackObject.getIdentifier());
	}
	
	/**
	 * A null result is not an error here. run counts it as a retry, and synchronizeWithRemote
	 * ignores it.
	 */
	private CallbackObjectUpdate getRemoteCallbackObjectUpdate() throws Exception
	{
		if(callbackManager!=null){
			return  callbackManager.getCallbackObjectUpdate(myCallbackObject.getIdentifier(), previousIdxMessages, myCallbackObject.isReconnected());
		}else
			return  AppServer.getInstance().getCallbackManager().getCallbackObjectUpdate(myCallbackObject.getIdentifier(), previousIdxMessages, myCallbackObject.isReconnected());
	}
	
	private void removeCallbackObject() throws Exception
	{
		if(callbackManager!=null){
			callbackManager.removeCallbackObject(myCallbackObject.getIdentifier());
		}else
			AppServer.getInstance().getCallbackManager().removeCallbackObject(myCallbackObject.getIdentifier());
	}
	
	private boolean shouldTerminate(CallbackObjectUpdate callbackObject) throws RemoteException
	{
		if (callbackObject == null)
		{
			return false;
		}
		return callbackObject.isProcessEnded();
	}
	
	private void synchronizeWithRemote(CallbackObjectUpdate remoteCallbackObjectUpdate) throws RemoteException
	{
		if (remoteCallbackObjectUpdate == null)
		{
			return;
		}
		// The listener's own flag makes startProcess run only once, even though the remote flag
		// stays true on later updates.
		if (remoteCallbackObjectUpdate.isProcessStarted() && !myProgressListener.isProcessStarted())
		{
			if (myProgressListener instanceof JGenerationProgress || myProgressListener instanceof JModalGenerationProgress)
			{
				myProgressListener.appendMessagesToWindow(emptyList);
			}
			myProgressListener.startProcess();
		}
		// A cancellation reported by the remote side ends the local process.
		if (remoteCallbackObjectUpdate.isProcessCancelled() && !myProgressListener.isProcessCancelled()){
			myProgressListener.endProcess();
		}
		myProgressListener.setNoOfUnitsBar(remoteCallbackObjectUpdate.getNoOfUnitsBar());
		myProgressListener.setNoOfSubunitsBar(remoteCallbackObjectUpdate.getNoOfSubunitsBar());
		myProgressListener.setCurrentNoOfUnitsBar(remoteCallbackObjectUpdate.getCurrentNoOfUnitsBar());
		myProgressListener.setCurrentNoOfSubunitsBar(remoteCallbackObjectUpdate.getCurrentNoOfSubunitsBar());
		if (myProgressListener instanceof JGenerationProgress || myProgressListener instanceof JModalGenerationProgress)
		{
			myProgressListener.appendMessagesToWindow(remoteCallbackObjectUpdate.getMessages(previousIdxMessages));
			// getMessages is called twice with the same index, and the index advances by the size
			// of the second result. For example, index 3 with 2 new messages appends them and
			// moves the index to 5. Other listener types keep the index at 0.
			previousIdxMessages += remoteCallbackObjectUpdate.getMessages(previousIdxMessages).size();
		} 
		if (remoteCallbackObjectUpdate.isProcessEnded() && !myProgressListener.isProcessEnded())
		{
			// The processed objects are set before endProcess so the listener has them when the
			// process ends.
			myProgressListener.setProcessedObjects(remoteCallbackObjectUpdate.getProcessedObjects());
			myProgressListener.endProcess();
		}
	}
	public boolean isKeepAlive()
	{
		return keepAlive;
	}


	/**
	 * Setting this to false ends the loop at its next condition check, after which the final
	 * removal and sync still run.
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}
	
	
}
