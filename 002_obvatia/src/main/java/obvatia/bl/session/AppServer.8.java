package obvatia.bl.session;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DialogUseLogKey;
import obvatia.bl.applicationaccess.DialogUseLogValue;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSUtil;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

/** 
  * Exposes server methods to the Client, 
  * as well as the Bridge to forward the Client calls to the Server 
  */ 

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr
{
	// Fields
	private transient static Session serverSession = null;
	
	private String hostName;
	private int serverPort;
	private ApplicationServer registeredDBObject;
	private transient ILoadBalancerSlave loadBalancer;
	private long previousMasterApplicationServerId;
	private Timestamp serverShutDownTime = null;
	private static Hashtable<Plant,Hashtable<String,SystemSettingMin>> systemSettingsHT = null;
	private transient Map<DialogUseLogKey,LinkedList<DialogUseLogValue>> dialogUse = Collections.synchronizedMap(new HashMap<DialogUseLogKey,LinkedList<DialogUseLogValue>>());
	
	/**
	 * Holds a task together with the executor that schedules it.
	 */
	private static class ScheduledProcess
	{
		private TaskScheduledProcess process;
		private ScheduledExecutorService executor;
		
		public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor)
		{
			this.process = process;
			this.executor = executor;
		}
		
		public ScheduledExecutorService getScheduledExecutorService()
		{
			return executor;
		}
		
		public TaskScheduledProcess getTaskScheduledProcess()
		{
			return process;
		}
	}
	
	// GetFirstWorkstationCode
	
	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException
	{
		return callInServerSession(mgr -> mgr.getFirstWorkstationCode(plantID));
	}
	
	public Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> getDialogUse()
	{
		return dialogUse;
	}

	public void setDialogUse(Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse)
	{
		this.dialogUse = dialogUse;
	}
	
	private class TaskUpdateServerShutDownTime extends TimerTask
	{
		public void run()
		{
			try
			{
				serverShutDownTime = AppServer.this.callInServerSession(mgr -> mgr.getServerShutDownTime(registeredDBObject.getID()));
				
				if (serverShutDownTime != null && loadBalancer != null)
				{
					loadBalancer.stopService();
					loadBalancer = null;					
				}
			}
			catch (ServerArchipelException archipelException)
			{
				// Exceptions are only logged, because an uncaught exception in a TimerTask would
				// end the Timer thread and stop all later runs.
				ExceptionHandlerServer.handleWithLogOnly(archipelException, "");
			}
		}
	}
	
	private class TaskCleanUpReportParam extends TimerTask
	{
		public void run()
		{
			try
			{
			 	runInServerSession(mgr -> mgr.cleanUpReportParam());
			}
			catch (Exception exception)
			{
				ExceptionHandlerServer.handleWithLogOnly(exception, null);
			}
		}
	}
	
	private class TaskUpdateDatabaseLoggingInfo extends TimerTask
	{
		public void run()
		{
			try
			{
				startSession(serverSession);
				updateDBLoggingSettings();
			}
			catch (Exception exception)
			{
				ExceptionHandlerServer.handleWithLogOnly(exception, null);
			}
			finally
			{
				endSession();
			}			
		}
	}
	
	private class TaskUpdateServerCache extends TimerTask
	{
		/**
		 * Five minutes, i.e. 300000 ms, between UI, cache and license refreshes.
		 */
		private static final long TIMEOUT = 5*60*1000L;
		
		/**
		 * Starting at zero makes deltaTime exceed TIMEOUT on the first run, so the first run
		 * always refreshes.
		 */
		private long lastUseTimeMillis = 0;
		
		public void run()
		{
			try
			{
				startSession(serverSession);		// एक अपवाद आहे, ही सर्व्हर बाजू आहे
				ABSUtil.tryToRunGc();
				
				// A failed timestamp update is logged here, so the cache and license refresh below
				// still runs.
				try
				{
					updateServerTimestamp();
				}
				catch (Exception ex)
				{
					try
					{
						ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Server Timestamp " + ex.toString(), false, true);
					}
					catch (Exception e) { }
				}

				long currentTimeMillis = System.currentTimeMillis();
				long deltaTime = currentTimeMillis - lastUseTimeMillis;
				
				// refresh UI, caches and license at most once per TIMEOUT
				if (deltaTime >= TIMEOUT)
				{
					try
					{
						ServerMgr.getInstance().updateUI();
						
						updateServerCache();
						
						ServerMgr.getInstance().checkLicense();

						// Adding deltaTime makes lastUseTimeMillis equal currentTimeMillis. It
						// runs only when the whole refresh succeeds, so a failed refresh is
						// retried on the next run instead of waiting another TIMEOUT.
						lastUseTimeMillis += deltaTime;
					}
					catch (Exception ex)
					{
						try
						{
							ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Cached Lists thread " + ex.toString(), false, true);
						}
						catch (Exception e) { }
					}
				}
			}
			finally
			{
				endSession();
			}
		}
	}
}
