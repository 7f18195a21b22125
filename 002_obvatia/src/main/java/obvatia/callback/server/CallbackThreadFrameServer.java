/*
 * Runs a background thread that polls for the server elements of one machine ID about every five
 * seconds and hands each result to a FrameServer. Each pass fetches through MainUI's callback
 * manager proxy and turns failures into GUI states or log entries. In finally it passes the result
 * to synchronizeWithRemote and then waits on the monitor. forceUpdateFaster wakes that wait early.
 * The loop ends only when the server is reported unavailable or stopped.
 */
package obvatia.callback.server;

import obvatia.bl.session.AppServerStoppedException;
import obvatia.callback.ICallbackManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.forms.FrameServer;
import obvatia.forms.MainUI;

import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

public class CallbackThreadFrameServer extends Thread
{


	private FrameServer frameServer;
	private String idMachine;
	private final Object monitor = new Object();
	
	
	public CallbackThreadFrameServer(String anIdMachine, FrameServer aFrameServer)
	{
		this.frameServer = aFrameServer;
		this.idMachine = anIdMachine;
	}


	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		boolean keepAlive = true;
		while (keepAlive)
		{
			// This default object gives the catch blocks something to set a GUI state on. After a
			// successful fetch the reference is replaced by the returned value, which may be null,
			// and synchronizeWithRemote then skips it.
			ICallbackObjectServerElements callbackObjectServer=new CallbackObjectServerElements();
			
			try
			{
				callbackObjectServer = getRemoteCallbackObjectServerUpdate(this.idMachine);
				
			} catch(ServiceUnavailableException | AppServerStoppedException sue)
			{
				// Clears the server manager, marks state 5 and ends the loop. The finally block
				// still sends this state to the frame and waits once before the thread exits.
				MainUI.setServerManager(null);
				callbackObjectServer.setGuiState(5);
				keepAlive = false;
				
			}catch (NamingException ne)
			{
				// A naming failure only sets state 2, and polling continues on the next pass.
				callbackObjectServer.setGuiState(2);
			}catch (RemoteException e)
			{
				ExceptionHandlerServer.addToLog(e.getMessage(), 3);
			}catch(Throwable we)
			{
				we.printStackTrace();
			}finally
			{
				try
				{
					synchronizeWithRemote(callbackObjectServer);
				} catch (Exception e)
				{
					ExceptionHandlerServer.addToLog(e.getMessage(), 2);
				}
				try
				{
					synchronized (this.monitor)
					{
			            // The wait lasts at most 5000 ms, and an interrupt is swallowed so the
			            // next pass still runs.
			            this.monitor.wait(5000);  
			        }   
				} catch (InterruptedException e)
				{
				}
			}
		}
	}
	
	public void forceUpdateFaster()
	{
		synchronized (this.monitor)
		{
            // notify wakes the thread only while it is inside the wait. A call made during a fetch
            // has no effect, and the next wait lasts the full five seconds.
            this.monitor.notify();  
        }   
	}
	
	private ICallbackObjectServerElements getRemoteCallbackObjectServerUpdate(String anIdFrame) throws RemoteException, NamingException
	{
		
		ICallbackManager proxy = MainUI.getCallbackManagerProxy();
		ICallbackObjectServerElements callbackObjectServerUpdate = proxy.getCallbackObjectServerUpdate(anIdFrame);
		// When no update exists for the ID, it is registered with the proxy and null is returned,
		// so this pass sends nothing to the frame and later passes can fetch it.
		if(callbackObjectServerUpdate ==null)
			proxy.addCallbackObjectServer(anIdFrame);
		
		return callbackObjectServerUpdate;
	}
	
	private synchronized void synchronizeWithRemote(ICallbackObjectServerElements remoteCallbackObjectServer) throws RemoteException
	{
		if (remoteCallbackObjectServer == null)
		{
			return;
		}
		
		// let the frame process the received server elements
		this.frameServer.processCallbackObjectsServerElements(remoteCallbackObjectServer);
	}
}
